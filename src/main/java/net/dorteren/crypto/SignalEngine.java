package net.dorteren.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.fingerprint.Fingerprint;
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * Signal session engine: key agreement from prekey bundles, Double Ratchet
 * sessions and safety-number verification, all backed by
 * {@link PersistentSignalStore} so identity, sessions and the key id
 * counters are kept in the {@link KeyValueStore}.
 *
 * <p>Encrypt returns {@code {type, body: base64}}; decrypt takes the same
 * type and body. All public methods are synchronized so one instance can be
 * shared.
 */
public final class SignalEngine {

  /** Default device id for addresses without an explicit device. */
  public static final int DEVICE_ID = 1;

  /** Id of the last-resort Kyber prekey; one-time ids stay below it. */
  public static final int LAST_RESORT_KYBER_ID = 0x00F0_0000;

  /** Parameters of the numeric fingerprint (safety number). */
  private static final int FINGERPRINT_ITERATIONS = 5200;
  private static final int FINGERPRINT_VERSION = 2;

  /** Info string of the provisioning seal. */
  public static final String PROVISION_INFO = "DorteRen-Provision-v1";

  private static final String NEXT_PREKEY = "next/prekey";
  private static final String NEXT_SIGNED = "next/signed";
  private static final String NEXT_KYBER = "next/kyber";
  private static final String PENDING_ID = "pending-identity/";

  private final KeyValueStore kv;
  private final PersistentSignalStore store;
  private final SecureRandom random = new SecureRandom();

  public SignalEngine(KeyValueStore kv) {
    this.kv = kv;
    this.store = new PersistentSignalStore(kv);
  }

  private static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static byte[] unb64(String value) {
    return Base64.getDecoder().decode(value);
  }

  /** Address on the default device. */
  private static SignalProtocolAddress address(String name) {
    return new SignalProtocolAddress(name, DEVICE_ID);
  }

  /** Address on an explicit device id (1..64). */
  private static SignalProtocolAddress address(String name, int deviceId) {
    // Device ids are limited to 1..64. Anything else throws before an address is built.
    if (deviceId < 1 || deviceId > 64) throw new IllegalArgumentException("bad device id " + deviceId);
    return new SignalProtocolAddress(name, deviceId);
  }

  /** Returns the stored counter value (or the fallback) and persists the
   * next one; one-time ids wrap to 1 before reaching the last-resort id. */
  private int nextId(String key, int fallback) {
    byte[] stored = kv.get(key);
    // The counter is a 4-byte big-endian int. If the key is absent, the fallback is returned and
    // the value after it is stored.
    int current = stored == null ? fallback : java.nio.ByteBuffer.wrap(stored).getInt();
    // Ids run from 1 to LAST_RESORT_KYBER_ID - 1. When the current value is 0x00EF_FFFF, the value
    // stored next is 1, so a counter never hands out the last-resort id. For example, a stored 5
    // returns 5 and persists 6.
    int next = current >= LAST_RESORT_KYBER_ID - 1 ? 1 : current + 1;
    kv.put(key, java.nio.ByteBuffer.allocate(4).putInt(next).array());
    return current;
  }

  public synchronized boolean hasIdentity() {
    return store.hasIdentity();
  }

  public synchronized String identityKey() {
    return b64(store.getIdentityKeyPair().getPublicKey().serialize());
  }

  /** Creates a fresh identity, replacing all stored state, and returns the
   * public keys to upload. */
  public synchronized Map<String, Object> createIdentity(int preKeyCount) {
    // Start from a clean store.
    kv.removePrefix("");
    IdentityKeyPair identityKeyPair = IdentityKeyPair.generate();
    // nextInt(0x3FFC) yields 0..0x3FFB, so the registration id is always in 1..16380.
    int registrationId = 1 + random.nextInt(0x3FFC);
    store.saveOwnIdentity(identityKeyPair, registrationId);

    // The identity has to be saved first, because newKyberKey and newSignedPreKey sign with the
    // stored identity private key. The prekey lists are copied in first so they lead the map's key
    // order.
    Map<String, Object> result = new LinkedHashMap<>(generatePreKeys(preKeyCount));
    result.put("identityKey", b64(identityKeyPair.getPublicKey().serialize()));
    result.put("registrationId", registrationId);
    result.put("signedPreKey", newSignedPreKey());
    result.put("kyberLastResort", newKyberKey(LAST_RESORT_KYBER_ID));
    return result;
  }

  private Map<String, Object> newSignedPreKey() {
    IdentityKeyPair identityKeyPair = store.getIdentityKeyPair();
    int id = nextId(NEXT_SIGNED, 1);
    ECKeyPair keyPair = ECKeyPair.generate();
    // The signature covers the serialized signed-prekey public key, which is what goes into the
    // uploaded record.
    byte[] signature = identityKeyPair.getPrivateKey().calculateSignature(keyPair.getPublicKey().serialize());
    store.storeSignedPreKey(id,
        new SignedPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature));
    Map<String, Object> signed = new LinkedHashMap<>();
    signed.put("id", id);
    signed.put("publicKey", b64(keyPair.getPublicKey().serialize()));
    signed.put("signature", b64(signature));
    return signed;
  }

  private Map<String, Object> newKyberKey(int id) {
    IdentityKeyPair identityKeyPair = store.getIdentityKeyPair();
    KEMKeyPair keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
    byte[] signature = identityKeyPair.getPrivateKey().calculateSignature(keyPair.getPublicKey().serialize());
    store.storeKyberPreKey(id,
        new KyberPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature));
    Map<String, Object> record = new LinkedHashMap<>();
    record.put("id", id);
    record.put("publicKey", b64(keyPair.getPublicKey().serialize()));
    record.put("signature", b64(signature));
    return record;
  }

  /** Generate one-time prekeys for upload. The matching private keys stay
   * in the local store so sessions can complete against them later. */
  public synchronized Map<String, Object> generatePreKeys(int count) {
    List<Object> oneTimePreKeys = new ArrayList<>();
    List<Object> kyberPreKeys = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // EC and Kyber prekey ids come from separate counters. After a wipe both start at 1 and
      // advance together, one of each per iteration. A count of 0 returns two empty lists.
      int id = nextId(NEXT_PREKEY, 1);
      ECKeyPair keyPair = ECKeyPair.generate();
      store.storePreKey(id, new PreKeyRecord(id, keyPair));
      Map<String, Object> record = new LinkedHashMap<>();
      record.put("id", id);
      record.put("publicKey", b64(keyPair.getPublicKey().serialize()));
      oneTimePreKeys.add(record);
      // One one-time Kyber prekey per EC prekey.
      kyberPreKeys.add(newKyberKey(nextId(NEXT_KYBER, 1)));
    }
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("preKeys", oneTimePreKeys);
    result.put("kyberPreKeys", kyberPreKeys);
    return result;
  }

  public synchronized boolean hasSession(String name) {
    return hasSession(name, DEVICE_ID);
  }

  public synchronized boolean hasSession(String name, int deviceId) {
    return store.containsSession(address(name, deviceId));
  }

  /** Establish the session from the contact's fetched prekey bundle. */
  public synchronized void processBundle(String name, Map<String, Object> bundle) throws Exception {
    IdentityKey identityKey = new IdentityKey(unb64((String) bundle.get("identityKey")));

    // The known identity is looked up on the default-device address. With no stored identity, the
    // bundle is accepted as is.
    IdentityKey known = store.getIdentity(address(name));
    if (known != null && !known.equals(identityKey)) {
      // Do not silently replace the identity: park the new key for the
      // safety-number check and hand the decision to the user.
      kv.put(PENDING_ID + name, identityKey.serialize());
      store.markIdentityChanged(name);
      throw new IdentityChangedException(name);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> signedPreKey = (Map<String, Object>) bundle.get("signedPreKey");
    @SuppressWarnings("unchecked")
    Map<String, Object> kyber = (Map<String, Object>) bundle.get("kyberPreKey");
    @SuppressWarnings("unchecked")
    Map<String, Object> preKey = (Map<String, Object>) bundle.get("preKey");
    // The one-time prekey is optional and becomes id -1 with a null key. signedPreKey,
    // kyberPreKey, registrationId and deviceId must be present, or the casts and lookups throw.
    PreKeyBundle preKeyBundle = new PreKeyBundle(
        ((Number) bundle.get("registrationId")).intValue(),
        ((Number) bundle.get("deviceId")).intValue(),
        preKey == null ? -1 : ((Number) preKey.get("id")).intValue(),
        preKey == null ? null : new ECPublicKey(unb64((String) preKey.get("publicKey"))),
        ((Number) signedPreKey.get("id")).intValue(),
        new ECPublicKey(unb64((String) signedPreKey.get("publicKey"))),
        unb64((String) signedPreKey.get("signature")),
        new IdentityKey(unb64((String) bundle.get("identityKey"))),
        ((Number) kyber.get("id")).intValue(),
        new KEMPublicKey(unb64((String) kyber.get("publicKey"))),
        unb64((String) kyber.get("signature")));

    // Key this session by the device the bundle belongs to.
    int deviceId = ((Number) bundle.get("deviceId")).intValue();
    // The bundle's deviceId must be in 1..64, otherwise address() throws before any session state
    // is written.
    SessionBuilder sessionBuilder = new SessionBuilder(store, address(name, deviceId));
    sessionBuilder.process(preKeyBundle);
  }

  private String localName() {
    byte[] stored = kv.get("id/name");
    // Without a stored name, "self" is used. That name also enters the safety number.
    return stored == null ? "self" : new String(stored, StandardCharsets.UTF_8);
  }

  private int localDevice() {
    byte[] stored = kv.get("id/device");
    // address() rejects a stored device id outside 1..64.
    return stored == null ? DEVICE_ID : java.nio.ByteBuffer.wrap(stored).getInt();
  }

  private SignalProtocolAddress localAddress() {
    return address(localName(), localDevice());
  }

  public synchronized void setAccountId(String name) {
    setAccountId(name, DEVICE_ID);
  }

  /** Persist the local account name and device id. */
  public synchronized void setAccountId(String name, int deviceId) {
    kv.put("id/name", name.getBytes(StandardCharsets.UTF_8));
    kv.put("id/device", java.nio.ByteBuffer.allocate(4).putInt(deviceId).array());
  }

  /** Seal this node's identity to `peerKeyB64` for provisioning. Returns a
   * base64 envelope only the holder of the peer's private key can open. */
  public synchronized String sealProvisioning(String peerKeyB64, String linkCode, String extraJson) throws Exception {
    // The link code is restricted to letters, digits, '_' and '-', 16 to 64 characters, which
    // keeps it from ending the hand-built JSON string below.
    if (!java.util.regex.Pattern.matches("[A-Za-z0-9_-]{16,64}", linkCode))
      throw new IllegalArgumentException("bad link code");
    // The identity field carries the full serialized key pair, private key included, in the form
    // adoptIdentity parses.
    String plaintext = "{\"v\":1,\"accountId\":\"" + localName() + "\",\"identity\":\""
        + b64(store.getIdentityKeyPair().serialize()) + "\",\"linkCode\":\"" + linkCode + "\",\"extra\":"
        + (extraJson == null || extraJson.isEmpty() ? "null" : extraJson) + "}";
    // PROVISION_INFO and the empty byte array are passed to seal with the plaintext. Changing
    // either changes what the receiving side must supply to open it.
    return b64(new ECPublicKey(unb64(peerKeyB64)).seal(
        plaintext.getBytes(StandardCharsets.UTF_8), PROVISION_INFO, new byte[0]));
  }

  /** A linked node adopts the given identity, replacing all stored state,
   * then generates its own prekeys. */
  public synchronized Map<String, Object> adoptIdentity(String identityKeyB64, int preKeyCount) {
    // Clearing comes before parsing, so a malformed identity still leaves the store empty.
    kv.removePrefix("");
    IdentityKeyPair identityKeyPair;
    try {
      identityKeyPair = new IdentityKeyPair(unb64(identityKeyB64));
    } catch (Exception e) {
      throw new IllegalArgumentException("bad identity", e);
    }
    int registrationId = 1 + random.nextInt(0x3FFC);
    store.saveOwnIdentity(identityKeyPair, registrationId);
    Map<String, Object> result = new LinkedHashMap<>(generatePreKeys(preKeyCount));
    result.put("identityKey", b64(identityKeyPair.getPublicKey().serialize()));
    result.put("registrationId", registrationId);
    result.put("signedPreKey", newSignedPreKey());
    result.put("kyberLastResort", newKyberKey(LAST_RESORT_KYBER_ID));
    return result;
  }

  /** Encrypt for the DEVICE_ID session. */
  public synchronized Map<String, Object> encrypt(String name, byte[] plaintext) throws Exception {
    return encrypt(name, DEVICE_ID, plaintext);
  }

  /** Encrypt for one specific device of `name`; refuses while the contact's
   * identity change is unacknowledged. */
  public synchronized Map<String, Object> encrypt(String name, int deviceId, byte[] plaintext) throws Exception {
    // The changed mark is kept per name, so it blocks encryption to every device of that contact.
    if (store.identityChanged(name)) {
      throw new IdentityChangedException(name);
    }
    SessionCipher sessionCipher = new SessionCipher(store, address(name, deviceId));
    CiphertextMessage ciphertext = sessionCipher.encrypt(plaintext);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("type", ciphertext.getType());
    result.put("body", b64(ciphertext.serialize()));
    return result;
  }

  /** Decrypt from the DEVICE_ID session. */
  public synchronized Map<String, Object> decrypt(String name, int type, String bodyB64) throws Exception {
    return decrypt(name, DEVICE_ID, type, bodyB64);
  }

  /** Decrypt from a specific device session. A prekey message creates the
   * session if needed; any other type is read as a signal message. */
  public synchronized Map<String, Object> decrypt(String name, int deviceId, int type, String bodyB64) throws Exception {
    SessionCipher sessionCipher = new SessionCipher(store, address(name, deviceId));
    byte[] body = unb64(bodyB64);
    // A prekey message can store a new identity for this address during decrypt. Taking snapshots
    // before and after detects that. A first contact, where before is null, is never reported as
    // replaced.
    IdentityKey before = store.getIdentity(address(name, deviceId));

    // Only PREKEY_TYPE is checked. Every other type is parsed as a SignalMessage and throws if the
    // body is not one.
    byte[] plaintext = type == CiphertextMessage.PREKEY_TYPE
        ? sessionCipher.decrypt(new PreKeySignalMessage(body))
        : sessionCipher.decrypt(new SignalMessage(body));

    IdentityKey after = store.getIdentity(address(name, deviceId));
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("plaintext", b64(plaintext));
    // This is the per-name changed mark, reported independently of identityReplaced.
    result.put("identityChanged", store.identityChanged(name));
    if (before != null && !before.equals(after)) {
      // The stored identity changed while decrypting: report it so the
      // client can ask for verification.
      result.put("identityReplaced", true);
    }
    return result;
  }

  /** Safety number for a contact: the displayable digits, the base64
   * scannable payload and whether the identity is marked changed. */
  public synchronized Map<String, Object> safetyNumber(String name) {
    // A parked pending key takes priority, so the digits shown are those of the new identity the
    // user is about to accept.
    IdentityKey remote = identityToVerify(name);
    if (remote == null) throw new IllegalStateException("no identity for " + name + " yet");
    // verifyScanned must use the same iteration count, version and local name, or every scan reads
    // as mismatch. The local name comes from setAccountId, so changing it changes the digits.
    NumericFingerprintGenerator generator = new NumericFingerprintGenerator(FINGERPRINT_ITERATIONS);
    Fingerprint fingerprint = generator.createFor(FINGERPRINT_VERSION,
        localName().getBytes(StandardCharsets.UTF_8), store.getIdentityKeyPair().getPublicKey(),
        name.getBytes(StandardCharsets.UTF_8), remote);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("digits", fingerprint.getDisplayableFingerprint().getDisplayText());
    result.put("scannable", b64(fingerprint.getScannableFingerprint().getSerialized()));
    result.put("changed", store.identityChanged(name));
    return result;
  }

  /** Compare a scanned QR code against a freshly derived fingerprint, with
   * the same parameters as safetyNumber(). Returns "match", "mismatch" or
   * "wrong_code". */
  public synchronized String verifyScanned(String name, String scannedB64) {
    IdentityKey remote = identityToVerify(name);
    if (remote == null) throw new IllegalStateException("no identity for " + name + " yet");
    byte[] scanned;
    try {
      // Surrounding whitespace is tolerated. Text that is not base64 yields "wrong_code" rather
      // than an exception.
      scanned = unb64(scannedB64.trim());
    } catch (IllegalArgumentException e) {
      return "wrong_code";
    }
    NumericFingerprintGenerator generator = new NumericFingerprintGenerator(FINGERPRINT_ITERATIONS);
    Fingerprint fingerprint = generator.createFor(FINGERPRINT_VERSION,
        localName().getBytes(StandardCharsets.UTF_8), store.getIdentityKeyPair().getPublicKey(),
        name.getBytes(StandardCharsets.UTF_8), remote);
    try {
      // compareTo throws on bytes that do not parse as a scannable fingerprint, which is reported
      // as "wrong_code". "mismatch" means the bytes parsed but the keys differ.
      return fingerprint.getScannableFingerprint().compareTo(scanned) ? "match" : "mismatch";
    } catch (Exception e) {
      // Not a scannable fingerprint at all.
      return "wrong_code";
    }
  }

  /**
   * Export the full crypto state (identity, sessions, prekeys, counters)
   * as a map of key → bytes.
   */
  public synchronized Map<String, byte[]> exportAll() {
    // A TreeMap gives the export a stable, sorted key order.
    Map<String, byte[]> entries = new java.util.TreeMap<>();
    for (String key : kv.keys("")) {
      entries.put(key, kv.get(key));
    }
    return entries;
  }

  /** Import a previously exported map, replacing all existing state. */
  public synchronized void importAll(Map<String, byte[]> entries) {
    // Everything is removed first, so an empty map leaves the store wiped. Entries are written
    // back under their exported keys.
    kv.removePrefix("");
    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
      kv.put(entry.getKey(), entry.getValue());
    }
  }

  public synchronized String remoteIdentity(String name) {
    IdentityKey key = store.getIdentity(address(name));
    return key == null ? null : b64(key.serialize());
  }

  /** The identity to verify: the parked pending key, or the stored one when
   * none is pending. */
  private IdentityKey identityToVerify(String name) {
    byte[] pending = kv.get(PENDING_ID + name);
    if (pending != null) {
      try {
        // A pending key that fails to parse is removed, so later calls read the stored identity.
        return new IdentityKey(pending);
      } catch (org.signal.libsignal.protocol.InvalidKeyException e) {
        // Corrupt pending key: drop it and fall back to the stored identity.
        kv.remove(PENDING_ID + name);
      }
    }
    return store.getIdentity(address(name));
  }

  /** Accept the changed identity after a verified safety number. Refuses
   * when the given digits do not match the current safety number. */
  public synchronized void acknowledgeIdentity(String name, String expectedDigits) throws IdentityChangedException {
    // The digits are compared against the safety number of the pending key when one is parked.
    // Null or empty digits skip the comparison. With no identity known, safetyNumber throws
    // IllegalStateException.
    if (expectedDigits != null && !expectedDigits.isEmpty()
        && !expectedDigits.equals(safetyNumber(name).get("digits"))) {
      throw new IdentityChangedException(name);
    }
    acknowledgeIdentity(name);
  }

  /** Accept the parked pending identity, dropping the old sessions, and
   * clear the changed mark. */
  public synchronized void acknowledgeIdentity(String name) {
    // With no pending key, only the changed mark is cleared and existing sessions are kept.
    byte[] pending = kv.get(PENDING_ID + name);
    if (pending != null) {
      // The identity is replaced before the sessions are deleted and before the pending key is
      // removed. The changed mark is cleared last.
      store.replaceIdentity(name, pending);
      store.deleteAllSessions(name);
      kv.remove(PENDING_ID + name);
    }
    store.clearIdentityChanged(name);
  }

  public synchronized boolean identityChanged(String name) {
    return store.identityChanged(name);
  }

  public synchronized void wipe() {
    kv.removePrefix("");
  }

  /** Surfaced from {@link #processBundle} when the fetched identity does not
   * match the stored one, and from {@link #encrypt} for a changed identity
   * not yet acknowledged. */
  public static final class IdentityChangedException extends Exception {
    public IdentityChangedException(String name) {
      super("identity_changed: safety number changed for " + name);
    }
  }
}
