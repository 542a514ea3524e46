/*
 * Persists libsignal protocol state as serialized bytes in a KeyValueStore, with each kind under
 * its own string prefix: own identity and registration id, remote identity keys, sessions,
 * one-time, signed and Kyber pre-keys, and sender keys. Loaders parse the bytes back and,
 * following each interface method's contract, return null, throw InvalidKeyIdException, or skip
 * the entry when bytes are absent or unparseable. Remote identities are keyed by address name
 * alone, while sessions and sender keys use the full address string. saveOwnIdentity must run
 * before getIdentityKeyPair or getLocalRegistrationId, which throw otherwise.
 */
package net.dorteren.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/**
 * libsignal's {@link SignalProtocolStore} over a {@link KeyValueStore}. Records are
 * stored in libsignal's own serialized form.
 *
 * <p>A replaced remote identity key is accepted but flagged under {@code changed/}
 * until the flag is cleared.
 */
public final class PersistentSignalStore implements SignalProtocolStore {

  /**
   * Fixed keys for this install's own identity pair and registration id; unlike the prefixes
   * below, these two are package-private.
   */
  static final String IDENTITY = "id/self";
  static final String REG_ID = "id/reg";
  /**
   * Per-contact entries are the prefix plus the address name with no device id, e.g. remote/abc
   * and changed/abc for the name abc.
   */
  private static final String REMOTE_ID = "remote/";
  private static final String CHANGED = "changed/";
  /** Key prefix of the pending-identity entry, removed when an identity is replaced. */
  public static final String PENDING_ID = "pending-identity/";
  /**
   * These prefixes are followed by an address string or a numeric id, and keys and removePrefix on
   * the store select whole groups by them.
   */
  private static final String SESSION = "session/";
  private static final String PREKEY = "prekey/";
  private static final String SIGNED = "signed/";
  private static final String KYBER = "kyber/";
  private static final String SENDER = "sender/";

  /**
   * The only state; nothing is cached, so every read goes back to the store.
   */
  private final KeyValueStore kv;

  public PersistentSignalStore(KeyValueStore kv) {
    this.kv = kv;
  }

  // ---- Own identity ------------------------------------------------------

  /** Whether this install has an identity. */
  public boolean hasIdentity() {
    return kv.get(IDENTITY) != null;
  }

  /** Stores this install's identity key pair and registration id. */
  public void saveOwnIdentity(IdentityKeyPair identity, int registrationId) {
    kv.put(IDENTITY, identity.serialize());
    // Stored as four big-endian bytes, e.g. 258 is kept as 00 00 01 02 and read back the same way
    // by getLocalRegistrationId.
    kv.put(REG_ID, ByteBuffer.allocate(4).putInt(registrationId).array());
  }

  @Override
  public IdentityKeyPair getIdentityKeyPair() {
    byte[] b = kv.get(IDENTITY);
    // hasIdentity lets callers check for this case without catching the exception.
    if (b == null) throw new IllegalStateException("no identity yet");
    try {
      return new IdentityKeyPair(b);
    } catch (InvalidKeyException e) {
      throw new IllegalStateException("stored identity is corrupt", e);
    }
  }

  @Override
  public int getLocalRegistrationId() {
    byte[] b = kv.get(REG_ID);
    if (b == null) throw new IllegalStateException("no registration id yet");
    return ByteBuffer.wrap(b).getInt();
  }

  // ---- Remote identities -------------------------------------------------

  @Override
  public IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
    String name = address.getName();
    // The new key is written before the comparison, so after this call the stored key is always
    // the one just given, even when it replaced another.
    byte[] prior = kv.get(REMOTE_ID + name);
    byte[] now = identityKey.serialize();
    kv.put(REMOTE_ID + name, now);
    // A first sighting or a byte-identical key sets no flag.
    if (prior == null || Arrays.equals(prior, now)) return IdentityChange.NEW_OR_UNCHANGED;
    // Replaced key: keep it, but flag the change.
    kv.remove(PENDING_ID + name);
    kv.put(CHANGED + name, new byte[] {1});
    return IdentityChange.REPLACED_EXISTING;
  }

  @Override
  public boolean isTrustedIdentity(
      SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
    // Our own name must carry our own identity key; any other address is trusted.
    byte[] n = kv.get("id/name");
    if (n != null && address.getName().equals(new String(n, StandardCharsets.UTF_8))) {
      // If the own name is stored but no identity is, getIdentityKeyPair throws
      // IllegalStateException here.
      return identityKey.equals(getIdentityKeyPair().getPublicKey());
    }
    return true;
  }

  @Override
  public IdentityKey getIdentity(SignalProtocolAddress address) {
    byte[] b = kv.get(REMOTE_ID + address.getName());
    // Missing and unparseable bytes both yield null, so a corrupt entry looks like an unknown
    // contact.
    if (b == null) return null;
    try {
      return new IdentityKey(b);
    } catch (InvalidKeyException e) {
      return null;
    }
  }

  /** Whether a contact's identity key has been flagged as changed. */
  public boolean identityChanged(String agid) {
    return kv.get(CHANGED + agid) != null;
  }

  /** Clear the changed-identity flag for {@code agid}. */
  public void clearIdentityChanged(String agid) {
    kv.remove(CHANGED + agid);
  }


  /** Mark {@code agid}'s trusted identity as changed. */
  public void markIdentityChanged(String agid) {
    kv.put(CHANGED + agid, new byte[] {1});
  }

  /** Replace the stored identity key for {@code agid}. */
  public void replaceIdentity(String agid, byte[] identityKey) {
    // Writes the bytes as given and leaves the changed flag untouched; getIdentity returns null if
    // they don't parse.
    kv.put(REMOTE_ID + agid, identityKey);
  }

  // ---- Sessions ----------------------------------------------------------

  @Override
  public SessionRecord loadSession(SignalProtocolAddress address) {
    // The key is session/ plus the address's string form, which getSubDeviceSessions reads as the
    // name, a dot and the device id, e.g. session/abc.2.
    byte[] b = kv.get(SESSION + address);
    if (b == null) return null;
    try {
      return new SessionRecord(b);
    } catch (InvalidMessageException e) {
      // Unparseable bytes are treated the same as having no session.
      return null;
    }
  }

  @Override
  public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses)
      throws NoSessionException {
    List<SessionRecord> out = new ArrayList<>();
    for (SignalProtocolAddress a : addresses) {
      SessionRecord s = loadSession(a);
      // Throws on the first address without a session, so callers get either a record for every
      // address, in order, or the exception.
      if (s == null) throw new NoSessionException("no session for " + a);
      out.add(s);
    }
    return out;
  }

  @Override
  public List<Integer> getSubDeviceSessions(String name) {
    List<Integer> ids = new ArrayList<>();
    for (String k : kv.keys(SESSION + name + ".")) {
      int dot = k.lastIndexOf('.');
      // Takes the digits after the last dot, e.g. session/abc.3 gives 3.
      int id = Integer.parseInt(k.substring(dot + 1));
      if (id != 1) ids.add(id); // device 1 is not a sub-device
    }
    return ids;
  }

  @Override
  public void storeSession(SignalProtocolAddress address, SessionRecord record) {
    kv.put(SESSION + address, record.serialize());
  }

  @Override
  public boolean containsSession(SignalProtocolAddress address) {
    return kv.get(SESSION + address) != null;
  }

  @Override
  public void deleteSession(SignalProtocolAddress address) {
    kv.remove(SESSION + address);
  }

  @Override
  public void deleteAllSessions(String name) {
    // The trailing dot keeps the name abc from matching the sessions of abcd.
    kv.removePrefix(SESSION + name + ".");
  }

  // ---- Pre-keys ----------------------------------------------------------

  @Override
  public PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
    byte[] b = kv.get(PREKEY + preKeyId);
    // Absent and unparseable records both surface as InvalidKeyIdException, the exception the
    // interface declares.
    if (b == null) throw new InvalidKeyIdException("no prekey " + preKeyId);
    try {
      return new PreKeyRecord(b);
    } catch (InvalidMessageException e) {
      throw new InvalidKeyIdException(e);
    }
  }

  @Override
  public void storePreKey(int preKeyId, PreKeyRecord record) {
    kv.put(PREKEY + preKeyId, record.serialize());
  }

  @Override
  public boolean containsPreKey(int preKeyId) {
    return kv.get(PREKEY + preKeyId) != null;
  }

  @Override
  public void removePreKey(int preKeyId) {
    kv.remove(PREKEY + preKeyId);
  }

  // ---- Signed pre-keys ---------------------------------------------------

  @Override
  public SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
    byte[] b = kv.get(SIGNED + signedPreKeyId);
    if (b == null) throw new InvalidKeyIdException("no signed prekey " + signedPreKeyId);
    try {
      return new SignedPreKeyRecord(b);
    } catch (InvalidMessageException e) {
      throw new InvalidKeyIdException(e);
    }
  }

  @Override
  public List<SignedPreKeyRecord> loadSignedPreKeys() {
    List<SignedPreKeyRecord> out = new ArrayList<>();
    // Records that fail to parse are skipped silently, so the list can be shorter than the number
    // of stored keys.
    for (String k : kv.keys(SIGNED)) {
      try {
        out.add(new SignedPreKeyRecord(kv.get(k)));
      } catch (InvalidMessageException ignored) {
      }
    }
    return out;
  }

  @Override
  public void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
    kv.put(SIGNED + signedPreKeyId, record.serialize());
  }

  @Override
  public boolean containsSignedPreKey(int signedPreKeyId) {
    return kv.get(SIGNED + signedPreKeyId) != null;
  }

  @Override
  public void removeSignedPreKey(int signedPreKeyId) {
    kv.remove(SIGNED + signedPreKeyId);
  }

  // ---- Kyber pre-keys ----------------------------------------------------

  @Override
  public KyberPreKeyRecord loadKyberPreKey(int kyberPreKeyId) throws InvalidKeyIdException {
    byte[] b = kv.get(KYBER + kyberPreKeyId);
    if (b == null) throw new InvalidKeyIdException("no kyber prekey " + kyberPreKeyId);
    try {
      return new KyberPreKeyRecord(b);
    } catch (InvalidMessageException e) {
      throw new InvalidKeyIdException(e);
    }
  }

  @Override
  public List<KyberPreKeyRecord> loadKyberPreKeys() {
    List<KyberPreKeyRecord> out = new ArrayList<>();
    // As with signed pre-keys, records that fail to parse are left out without error.
    for (String k : kv.keys(KYBER)) {
      try {
        out.add(new KyberPreKeyRecord(kv.get(k)));
      } catch (InvalidMessageException ignored) {
      }
    }
    return out;
  }

  @Override
  public void storeKyberPreKey(int kyberPreKeyId, KyberPreKeyRecord record) {
    kv.put(KYBER + kyberPreKeyId, record.serialize());
  }

  @Override
  public boolean containsKyberPreKey(int kyberPreKeyId) {
    return kv.get(KYBER + kyberPreKeyId) != null;
  }

  @Override
  public void markKyberPreKeyUsed(int kyberPreKeyId, int signedPreKeyId, ECPublicKey baseKey) {
    // Last-resort keys must survive reuse; everything else is consumed.
    if (kyberPreKeyId < 0x00F00000) kv.remove(KYBER + kyberPreKeyId);
  }

  // ---- Sender keys -------------------------------------------------------

  @Override
  public void storeSenderKey(
      SignalProtocolAddress a, UUID distributionId, SenderKeyRecord record) {
    // Keyed by the address string and the distribution UUID, so each sender has a separate record
    // per distribution.
    kv.put(SENDER + a + "/" + distributionId, record.serialize());
  }

  @Override
  public SenderKeyRecord loadSenderKey(SignalProtocolAddress a, UUID distributionId) {
    byte[] b = kv.get(SENDER + a + "/" + distributionId);
    if (b == null) return null;
    try {
      // Unparseable bytes read as no record, the same as a missing one.
      return new SenderKeyRecord(b);
    } catch (InvalidMessageException e) {
      return null;
    }
  }
}
