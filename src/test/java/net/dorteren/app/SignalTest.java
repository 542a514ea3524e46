/*
 * Drives the Signal plugin through Host calls and checks its answers, using a SignalEngine over a
 * MemoryStore as the peer in sessions, identity changes and device linking. Before each test,
 * start() takes a Host from Host.start(null). The helpers signal and error unwrap each answer and
 * fail the test unless success is what the caller expects. The last three tests reach SignalCore's
 * private file routines by reflection to plant an unreadable key file, a half-finished key
 * rotation or a pending restore. They then start Host again to check what opening the vault does
 * with each.
 */
package net.dorteren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKey;

import net.dorteren.crypto.KeyValueStore;
import net.dorteren.crypto.PersistentSignalStore;
import net.dorteren.crypto.SignalEngine;
import net.dorteren.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;

/** The Signal jobs, through the bridge and the core stand-in; a second SignalEngine plays the other party. */
@RunWith(RobolectricTestRunner.class)
public class SignalTest {
  /**
   * Several tests reassign this in the middle of a test, and the helpers always read the field, so
   * later calls reach the newest Host.
   */
  private Host host;

  @Before
  public void start() {
    host = Host.start(null);
  }

  /** An in-memory store for the other party's engine. */
  static final class MemoryStore implements KeyValueStore {
    /**
     * A TreeMap keeps keys sorted, so keys(p) returns its matches in sorted order.
     */
    final Map<String, byte[]> map = new TreeMap<>();
    @Override public byte[] get(String k) { return map.get(k); }
    @Override public void put(String k, byte[] v) { map.put(k, v); }
    @Override public void remove(String k) { map.remove(k); }
    /**
     * Scans every key in turn; an empty prefix returns all keys.
     */
    @Override public List<String> keys(String p) {
      List<String> out = new ArrayList<>();
      for (String k : map.keySet()) if (k.startsWith(p)) out.add(k);
      return out;
    }
    /**
     * Removing through the key-set view deletes the entries from the map itself.
     */
    @Override public void removePrefix(String p) { map.keySet().removeIf(k -> k.startsWith(p)); }
  }

  /**
   * Fails with the whole answer as the message unless success is true, then returns data, or null
   * when the answer has no data object.
   */
  private JSONObject signal(String method, JSONObject options) throws Exception {
    JSONObject answer = host.call("Signal", method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /**
   * The reverse of signal: requires success to be false and returns error.message, throwing if
   * there is no error object.
   */
  private String error(String method, JSONObject options) throws Exception {
    JSONObject answer = host.call("Signal", method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  /** The bundle a server would hand out for an identity made by createIdentity. */
  @SuppressWarnings("unchecked")
  static JSONObject bundle(Map<String, Object> made) throws Exception {
    // Takes the first entry of preKeys and kyberPreKeys and fixes deviceId at 1. The casts expect
    // createIdentity to return nested Maps and Lists, and throw ClassCastException otherwise.
    return new JSONObject().put("identityKey", made.get("identityKey")).put("registrationId", made.get("registrationId"))
        .put("deviceId", 1).put("preKey", new JSONObject((Map<String, Object>) ((List<?>) made.get("preKeys")).get(0)))
        .put("signedPreKey", new JSONObject((Map<String, Object>) made.get("signedPreKey")))
        .put("kyberPreKey", new JSONObject((Map<String, Object>) ((List<?>) made.get("kyberPreKeys")).get(0)));
  }

  /**
   * Plaintexts cross the bridge as standard Base64 of UTF-8 bytes, so expected values are encoded
   * the same way before comparing.
   */
  private static String b64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void createsAnIdentityWithPreKeys() throws Exception {
    // Checked before createIdentity, so the flag is seen turning from false to true.
    assertFalse(signal("hasIdentity", new JSONObject()).getBoolean("value"));
    JSONObject made = signal("createIdentity", new JSONObject().put("preKeyCount", 2));
    assertEquals(2, made.getJSONArray("preKeys").length());
    assertTrue(signal("hasIdentity", new JSONObject()).getBoolean("value"));
    assertEquals(made.getString("identityKey"), signal("identityKey", new JSONObject()).getString("identityKey"));
    // A count of 3 gives three Kyber pre-keys, so count drives that list as well.
    assertEquals(3, signal("generatePreKeys", new JSONObject().put("count", 3)).getJSONArray("kyberPreKeys").length());
  }

  @Test
  public void runsASessionBothWaysAndKeepsWhatItOpensInTheInbox() throws Exception {
    signal("createIdentity", new JSONObject().put("preKeyCount", 1));
    // bob has his own MemoryStore, so the two sides share nothing beyond what bundles and messages
    // carry.
    SignalEngine bob = new SignalEngine(new MemoryStore());
    JSONObject who = new JSONObject().put("name", "bob");
    // Processing bob's bundle is what opens the session that hasSession then reports.
    signal("processBundle", new JSONObject().put("name", "bob").put("bundle", bundle(bob.createIdentity(1))));
    assertTrue(signal("hasSession", who).getBoolean("value"));

    JSONObject sent = signal("encrypt", new JSONObject().put("name", "bob").put("plaintext", b64("hi bob")));
    // bob knows the sender as "alice". The engine returns plaintext in Base64, so it is compared
    // against b64.
    Map<String, Object> read = bob.decrypt("alice", sent.getInt("type"), sent.getString("body"));
    assertEquals(b64("hi bob"), read.get("plaintext"));

    Map<String, Object> reply = bob.encrypt("alice", "hi alice".getBytes(StandardCharsets.UTF_8));
    // type and body are passed on from bob's result map unchanged.
    JSONObject opened = signal("decrypt", new JSONObject().put("name", "bob")
        .put("type", reply.get("type")).put("body", reply.get("body")));
    assertEquals(b64("hi alice"), opened.getString("plaintext"));

    // Only the message opened by decrypt is listed, and its id matches the one decrypt returned.
    JSONArray inbox = signal("inboxList", new JSONObject()).getJSONArray("items");
    assertEquals(1, inbox.length());
    assertEquals(opened.getString("id"), inbox.getJSONObject(0).getString("id"));
    assertEquals("bob", inbox.getJSONObject(0).getString("name"));
    // inboxDone takes an array of ids and removes those entries, which leaves the list empty.
    signal("inboxDone", new JSONObject().put("ids", new JSONArray().put(opened.getString("id"))));
    assertEquals(0, signal("inboxList", new JSONObject()).getJSONArray("items").length());
  }

  @Test
  public void aChangedIdentityIsParkedVerifiedAndAccepted() throws Exception {
    // The own identity key is kept so it can be written into the new bob's store for the safety
    // number later.
    String mine = signal("createIdentity", new JSONObject().put("preKeyCount", 1)).getString("identityKey");
    signal("setAccountId", new JSONObject().put("accountId", "alice"));
    // This engine only produces oldBundle and is not used again.
    JSONObject oldBundle = bundle(new SignalEngine(new MemoryStore()).createIdentity(1));
    signal("processBundle", new JSONObject().put("name", "bob").put("bundle", oldBundle));

    MemoryStore newStore = new MemoryStore();
    SignalEngine newBob = new SignalEngine(newStore);
    JSONObject newBundle = bundle(newBob.createIdentity(1));
    newBob.setAccountId("bob");
    JSONObject change = new JSONObject().put("name", "bob").put("bundle", newBundle);
    // A bundle with a different identity key for a known name is refused with identity_changed,
    // and remoteIdentity still reports the old key.
    assertTrue(error("processBundle", change).startsWith("identity_changed"));
    assertEquals(oldBundle.getString("identityKey"), signal("remoteIdentity", new JSONObject().put("name", "bob")).getString("identityKey"));

    // safetyNumber marks the change as changed, and its digits are what acknowledgeIdentity needs
    // later.
    JSONObject number = signal("safetyNumber", new JSONObject().put("name", "bob"));
    assertTrue(number.getBoolean("changed"));
    // Saves alice's identity at device 1 into newBob's store, so newBob can compute the scannable
    // code for alice directly.
    new PersistentSignalStore(newStore).saveIdentity(new SignalProtocolAddress("alice", 1),
        new IdentityKey(Base64.getDecoder().decode(mine)));
    String scannable = (String) newBob.safetyNumber("alice").get("scannable");
    // The code scanned from newBob matches the identity that was held back, so the result is
    // match.
    assertEquals("match", signal("verifyScanned", new JSONObject().put("name", "bob").put("scanned", scannable)).getString("result"));

    // A match alone does not unblock sending; encrypt still fails with identity_changed.
    assertTrue(error("encrypt", new JSONObject().put("name", "bob").put("plaintext", b64("x"))).startsWith("identity_changed"));
    // Order matters: acknowledge with the shown digits, then process the same bundle again. Only
    // after both does encrypt work and newBob can read the message.
    signal("acknowledgeIdentity", new JSONObject().put("name", "bob").put("digits", number.getString("digits")));
    signal("processBundle", change);
    JSONObject sent = signal("encrypt", new JSONObject().put("name", "bob").put("plaintext", b64("again")));
    assertEquals(b64("again"), newBob.decrypt("alice", sent.getInt("type"), sent.getString("body")).get("plaintext"));
  }

  @Test
  public void linksADeviceThatScannedItsKey() throws Exception {
    String mine = signal("createIdentity", new JSONObject().put("preKeyCount", 1)).getString("identityKey");
    // computer is the device being linked; only its public key goes into the scanned text.
    ECKeyPair computer = ECKeyPair.generate();
    byte[] key = computer.getPublicKey().serialize();
    host.send("QrScan", "scan", new JSONObject());
    // The scan result carries that public key as unpadded URL-safe Base64 in the fourth
    // colon-separated field.
    host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
        "tt-link:1:AAAAAAAAAAAAAAAAAAAAAA:" + Base64.getUrlEncoder().withoutPadding().encodeToString(key) + ":rest"));

    // A fresh key that was never scanned is refused with a request to scan again.
    JSONObject other = new JSONObject().put("publicKey", Base64.getEncoder().encodeToString(ECKeyPair.generate().getPublicKey().serialize()))
        .put("linkCode", "abcdefghijklmnop");
    assertEquals("scan the computer's QR code again", error("sealProvisioning", other));

    // With the scanned key the call waits on a prompt; pressing Continue lets it answer within 20
    // seconds.
    String callback = host.send("Signal", "sealProvisioning", new JSONObject()
        .put("publicKey", Base64.getEncoder().encodeToString(key)).put("linkCode", "abcdefghijklmnop"));
    host.press("Continue");
    JSONObject answer = host.await(callback, 20_000);
    // computer's private key opens the envelope with PROVISION_INFO and empty associated data. The
    // plaintext is JSON holding the link code and the identity.
    byte[] plain = computer.getPrivateKey().open(Base64.getDecoder().decode(answer.getJSONObject("data").getString("envelope")),
        SignalEngine.PROVISION_INFO, new byte[0]);
    JSONObject sealed = new JSONObject(new String(plain, StandardCharsets.UTF_8));
    assertEquals("abcdefghijklmnop", sealed.getString("linkCode"));
    // A fresh engine that adopts the sealed identity reports the same identity key as this side,
    // so the identity itself was carried over.
    assertEquals(mine, new SignalEngine(new MemoryStore()).adoptIdentity(sealed.getString("identity"), 1).get("identityKey"));
  }

  @Test
  public void erasesEverythingAfterTheUserAgrees() throws Exception {
    signal("createIdentity", new JSONObject().put("preKeyCount", 1));
    signal("secureSet", new JSONObject().put("key", "theme").put("value", "dark"));

    // wipe asks the user first; idleFor(300) gives the prompt time to show before Cancel is
    // pressed.
    String asked = host.send("Signal", "wipe", new JSONObject());
    host.idleFor(300);
    host.press("Cancel");
    assertEquals("reset cancelled", host.await(asked, 5000).getJSONObject("error").getString("message"));
    // After a cancel, the identity is still there.
    assertTrue(signal("hasIdentity", new JSONObject()).getBoolean("value"));

    // Consent comes from authorizeErase. Once Continue is pressed, a plain wipe call succeeds
    // without pressing anything and clears both the identity and stored values.
    String authorize = host.send("Signal", "authorizeErase", new JSONObject());
    host.press("Continue");
    assertTrue(host.await(authorize, 5000).getBoolean("success"));
    signal("wipe", new JSONObject());
    assertFalse(signal("hasIdentity", new JSONObject()).getBoolean("value"));
    assertTrue(signal("secureGet", new JSONObject().put("key", "theme")).isNull("value"));
  }

  @Test
  public void movesTheJavaEnginesKeysIntoTheVaultOnFirstUse() throws Exception {
    // Keys are created by the Java SignalEngine over KeystoreKv "signal" before the Signal plugin
    // is first called.
    KeystoreKv old = KeystoreKv.of(host.app, "signal");
    String key = (String) new SignalEngine(old).createIdentity(1).get("identityKey");
    // The first identityKey call finds those keys, leaves the old store empty and writes a
    // java-engine-moved marker file in the no-backup files dir.
    assertEquals(key, signal("identityKey", new JSONObject()).getString("identityKey"));
    assertTrue(old.keys("").isEmpty());
    assertTrue(new File(host.app.getNoBackupFilesDir(), "java-engine-moved").exists());
  }

  @Test
  public void theNextInstallRecordsThatTheCoreLoadsAtBoot() throws Exception {
    // Wraps the app context with another package name and makes it its own application context, so
    // the receiver runs as the next install.
    Context next = new ContextWrapper(host.app) {
      @Override public String getPackageName() { return "net.dorteren.app.next"; }
      @Override public Context getApplicationContext() { return this; }
    };
    new BootReceiver().onReceive(next, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The note is read from host.app's files dir. The wrapper only overrides the package name and
    // the application context, so its file dirs stay those of the base context.
    String note = new String(Files.readAllBytes(new File(host.app.getFilesDir(), "core-boot.txt").toPath()), StandardCharsets.UTF_8);
    assertTrue(note, note.startsWith("Android started the app after a restart"));
    // The note must name the version CoreNative reports in this process.
    assertTrue(note, note.contains("; Rust core loaded: " + CoreNative.version()));
  }

  // ---- SignalCore's own rules for the vault's files ----

  private File file(String name) {
    // The vault's files are all looked up in the no-backup files dir.
    return new File(host.app.getNoBackupFilesDir(), name);
  }

  /**
   * Calls a private static SignalCore method. types must match the declared parameters exactly,
   * and the null receiver limits this to static methods.
   */
  private static Object invoke(String name, Class<?>[] types, Object... args) throws Exception {
    Method m = SignalCore.class.getDeclaredMethod(name, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  @Test
  public void aVaultWhoseKeyFileCantBeReadIsSetAsideForAFreshOne() throws Exception {
    signal("createIdentity", new JSONObject().put("preKeyCount", 1));
    // Replaces the key file with three bytes that cannot be read as the key.
    Files.write(file("vault.key").toPath(), new byte[] {1, 2, 3});
    // Starting Host again is what reopens the vault.
    host = Host.start(null);
    // The vault opens empty. The bad file is kept under a name starting vault.key.unreadable-, and
    // a new vault.key exists.
    assertFalse(signal("hasIdentity", new JSONObject()).getBoolean("value"));
    String[] names = host.app.getNoBackupFilesDir().list();
    assertTrue(String.join(",", names), String.join(",", names).contains("vault.key.unreadable-"));
    assertTrue(file("vault.key").exists());
  }

  @Test
  public void aRotationCutShortIsFinishedOnOpen() throws Exception {
    String key = signal("createIdentity", new JSONObject().put("preKeyCount", 1)).getString("identityKey");
    // Builds a half-done rotation: vault.key.next holds the key that opens the vault, while
    // writeKey puts a random 32-byte key in vault.key.
    byte[] opens = Files.readAllBytes(file("vault.key").toPath());
    Files.write(file("vault.key.next").toPath(), opens);
    byte[] other = new byte[32];
    new SecureRandom().nextBytes(other);
    invoke("writeKey", new Class<?>[] {File.class, String.class}, file("vault.key"), Base64.getEncoder().encodeToString(other));
    // On reopen the identity is still readable, vault.key.next is gone, and vault.key holds the
    // key that used to be in vault.key.next.
    host = Host.start(null);
    assertEquals(key, signal("identityKey", new JSONObject()).getString("identityKey"));
    assertFalse(file("vault.key.next").exists());
    assertArrayEquals(opens, Files.readAllBytes(file("vault.key").toPath()));
  }

  @Test
  public void aRestoreCutShortIsFinishedOnTheNextStart() throws Exception {
    signal("createIdentity", new JSONObject().put("preKeyCount", 1));
    // appdata carries one marker entry to look for after the restore.
    Map<String, byte[]> appdata = new HashMap<>();
    appdata.put("restored", "yes".getBytes(StandardCharsets.UTF_8));
    // encodeTables packs the exported Signal tables and appdata into one blob.
    byte[] tables = (byte[]) invoke("encodeTables", new Class<?>[] {Map.class, Map.class}, SignalCore.exportSignal(), appdata);
    // Reads RESTORE_AAD by reflection, so the file is sealed with the same associated data
    // SignalCore uses.
    Field aad = SignalCore.class.getDeclaredField("RESTORE_AAD");
    aad.setAccessible(true);
    // Seals the tables under restoreKey() into restore.pending, as if a restore had stopped before
    // being applied.
    invoke("writeSealed", new Class<?>[] {File.class, SecretKey.class, byte[].class, byte[].class},
        file("restore.pending"), invoke("restoreKey", new Class<?>[0]), aad.get(null), tables);
    // On the next start the pending restore is applied: the identity and the marker value are
    // present, and restore.pending is gone.
    host = Host.start(null);
    assertTrue(signal("hasIdentity", new JSONObject()).getBoolean("value"));
    assertEquals("yes", signal("secureGet", new JSONObject().put("key", "restored")).getString("value"));
    assertFalse(file("restore.pending").exists());
  }
}
