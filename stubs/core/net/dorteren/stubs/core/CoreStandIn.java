/*
 * Stand-in for the native core (libdoublebit_core.so), which this project does not hold. The C
 * file beside it forwards CoreNative's native methods here. It keeps the vault as one file of
 * name -> bytes sealed with AES-GCM under the vault key SignalCore hands over, and does the
 * Signal work of call() through the project's own SignalEngine over that vault. Answers are
 * what SignalCore reads: {"result": ...} or {"error": "<token>"}.
 */
package net.dorteren.stubs.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dorteren.crypto.KeyValueStore;
import net.dorteren.crypto.SignalEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.signal.libsignal.protocol.ecc.ECKeyPair;

public final class CoreStandIn {
  private static final String INBOX = "inbox/";
  private static final byte[] AAD = "doublebit-vault-v1".getBytes(StandardCharsets.UTF_8);

  private static File file;
  private static byte[] key;
  private static final Map<String, byte[]> vault = new TreeMap<>();

  private CoreStandIn() {}

  /** The vault as SignalEngine's store; every change is written to the file before it returns. */
  private static final KeyValueStore STORE = new KeyValueStore() {
    @Override public byte[] get(String k) { return vault.get(k); }
    @Override public void put(String k, byte[] v) { vault.put(k, v.clone()); save(); }
    @Override public void remove(String k) { if (vault.remove(k) != null) save(); }
    @Override public List<String> keys(String prefix) {
      List<String> out = new ArrayList<>();
      for (String k : vault.keySet()) if (k.startsWith(prefix)) out.add(k);
      return out;
    }
    @Override public void removePrefix(String prefix) {
      vault.keySet().removeIf(k -> k.startsWith(prefix));
      save();
    }
  };
  private static final SignalEngine ENGINE = new SignalEngine(STORE);

  public static synchronized String version() {
    return "DoubleBit core stand-in (Java, SignalEngine over a sealed vault file)";
  }

  /** n rounds of X25519 key agreement through libsignal, timed. */
  public static synchronized String proof(int n) {
    long t0 = System.nanoTime();
    for (int i = 0; i < n; i++) {
      ECKeyPair a = ECKeyPair.generate(), b = ECKeyPair.generate();
      if (!java.util.Arrays.equals(a.getPrivateKey().calculateAgreement(b.getPublicKey()),
          b.getPrivateKey().calculateAgreement(a.getPublicKey()))) {
        return "key agreement " + i + " did not match";
      }
    }
    return n + " key agreements matched in " + (System.nanoTime() - t0) / 1_000_000 + " ms";
  }

  public static synchronized String open(String path, String keysJson) {
    return answer(() -> {
      JSONArray keys = new JSONArray(keysJson);
      File f = new File(path);
      if (!f.exists()) {
        vault.clear();
        file = f;
        key = Base64.getDecoder().decode(keys.getString(0));
        save();
        return 0;
      }
      byte[] sealed = Files.readAllBytes(f.toPath());
      for (int i = 0; i < keys.length(); i++) {
        byte[] k = Base64.getDecoder().decode(keys.getString(i));
        Map<String, byte[]> read;
        try {
          read = decode(unseal(k, sealed));
        } catch (Exception wrong) {
          continue;
        }
        vault.clear();
        vault.putAll(read);
        file = f;
        key = k;
        return i;
      }
      throw new IllegalStateException("wrong_key");
    });
  }

  public static synchronized String wipe(String newKey) {
    return answer(() -> {
      opened();
      vault.clear();
      key = Base64.getDecoder().decode(newKey);
      save();
      return null;
    });
  }

  public static synchronized String setAside(String path) {
    return answer(() -> {
      File f = new File(path);
      if (f.equals(file)) {
        file = null;
        key = null;
        vault.clear();
      }
      if (f.exists() && !f.renameTo(new File(path + ".set-aside-" + System.currentTimeMillis()))) {
        throw new IllegalStateException("couldn't set the vault aside");
      }
      return null;
    });
  }

  public static synchronized String syncDir(String path) {
    return answer(() -> {
      try (FileChannel dir = FileChannel.open(new File(path).toPath(), StandardOpenOption.READ)) {
        dir.force(true);
      }
      return null;
    });
  }

  public static synchronized String registered() {
    return answer(() -> {
      opened();
      return ENGINE.hasIdentity();
    });
  }

  public static synchronized String exportSignal() {
    return answer(() -> {
      opened();
      JSONObject out = new JSONObject();
      for (Map.Entry<String, byte[]> e : vault.entrySet()) out.put(e.getKey(), b64(e.getValue()));
      return out;
    });
  }

  public static synchronized String replaceSignal(String table) {
    return answer(() -> {
      opened();
      Map<String, byte[]> next = table(table);
      vault.clear();
      vault.putAll(next);
      save();
      return null;
    });
  }

  public static synchronized String importSignal(String table) {
    return answer(() -> {
      opened();
      if (!vault.isEmpty()) throw new IllegalStateException("the vault already has keys");
      vault.putAll(table(table));
      save();
      return null;
    });
  }

  public static synchronized String sealProvisioning(String json) {
    return answer(() -> {
      opened();
      JSONObject request = new JSONObject(json);
      Object extra = request.opt("extra");
      String envelope = ENGINE.sealProvisioning(request.getString("publicKey"), request.getString("linkCode"),
          extra == null || extra == JSONObject.NULL ? null : extra.toString());
      return new JSONObject().put("envelope", envelope);
    });
  }

  public static synchronized String call(String op, String argsJson) {
    return answer(() -> {
      opened();
      JSONObject a = new JSONObject(argsJson);
      String name = a.optString("name");
      int device = a.optInt("deviceId", SignalEngine.DEVICE_ID);
      switch (op) {
        case "hasIdentity": return new JSONObject().put("value", ENGINE.hasIdentity());
        case "identityKey": return new JSONObject().put("identityKey", ENGINE.identityKey());
        case "createIdentity": return json(ENGINE.createIdentity(a.optInt("preKeyCount", 10)));
        case "setAccountId": ENGINE.setAccountId(a.getString("accountId"), device); return null;
        case "generatePreKeys": return json(ENGINE.generatePreKeys(a.getInt("count")));
        case "hasSession": return new JSONObject().put("value", ENGINE.hasSession(name, device));
        case "processBundle": ENGINE.processBundle(name, map(a.getJSONObject("bundle"))); return null;
        case "encrypt":
          return json(ENGINE.encrypt(name, device, Base64.getDecoder().decode(a.getString("plaintext"))));
        case "decrypt": {
          Map<String, Object> opened = ENGINE.decrypt(name, device, a.getInt("type"), a.getString("body"));
          String id = UUID.randomUUID().toString();
          STORE.put(INBOX + id, new JSONObject().put("id", id).put("name", name).put("deviceId", device)
              .put("plaintext", opened.get("plaintext")).toString().getBytes(StandardCharsets.UTF_8));
          opened.put("id", id);
          return json(opened);
        }
        case "inboxList": {
          JSONArray items = new JSONArray();
          for (String k : STORE.keys(INBOX)) items.put(new JSONObject(new String(vault.get(k), StandardCharsets.UTF_8)));
          return new JSONObject().put("items", items);
        }
        case "inboxDone": {
          JSONArray ids = a.getJSONArray("ids");
          for (int i = 0; i < ids.length(); i++) STORE.remove(INBOX + ids.getString(i));
          return null;
        }
        case "safetyNumber": return json(ENGINE.safetyNumber(name));
        case "remoteIdentity": return new JSONObject().put("identityKey", nullable(ENGINE.remoteIdentity(name)));
        case "verifyScanned": return new JSONObject().put("result", ENGINE.verifyScanned(name, a.getString("scanned")));
        case "acknowledgeIdentity":
          ENGINE.acknowledgeIdentity(name, a.has("digits") ? a.getString("digits") : null);
          return null;
        default: throw new IllegalArgumentException("unknown op " + op);
      }
    });
  }

  private interface Work {
    Object run() throws Exception;
  }

  private static String answer(Work work) {
    try {
      Object result = work.run();
      return new JSONObject().put("result", nullable(result)).toString();
    } catch (Throwable t) {
      String token = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
      try {
        return new JSONObject().put("error", token).toString();
      } catch (Exception e) {
        return "{\"error\":\"error\"}";
      }
    }
  }

  private static Object nullable(Object o) {
    return o == null ? JSONObject.NULL : o;
  }

  private static void opened() {
    if (file == null) throw new IllegalStateException("the vault isn't open");
  }

  private static String b64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static Map<String, byte[]> table(String json) throws Exception {
    JSONObject o = new JSONObject(json);
    Map<String, byte[]> out = new TreeMap<>();
    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
      String k = it.next();
      out.put(k, Base64.getDecoder().decode(o.getString(k)));
    }
    return out;
  }

  /** SignalEngine's maps and lists as JSON. */
  private static Object json(Object value) throws Exception {
    if (value instanceof Map) {
      JSONObject o = new JSONObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) o.put(String.valueOf(e.getKey()), json(e.getValue()));
      return o;
    }
    if (value instanceof List) {
      JSONArray a = new JSONArray();
      for (Object v : (List<?>) value) a.put(json(v));
      return a;
    }
    return nullable(value);
  }

  /** A JSON object as the nested maps SignalEngine reads. */
  private static Map<String, Object> map(JSONObject o) throws Exception {
    Map<String, Object> out = new LinkedHashMap<>();
    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
      String k = it.next();
      Object v = o.get(k);
      out.put(k, v instanceof JSONObject ? map((JSONObject) v) : v == JSONObject.NULL ? null : v);
    }
    return out;
  }

  private static void save() {
    try {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      try (DataOutputStream d = new DataOutputStream(raw)) {
        d.writeInt(vault.size());
        for (Map.Entry<String, byte[]> e : vault.entrySet()) {
          d.writeUTF(e.getKey());
          d.writeInt(e.getValue().length);
          d.write(e.getValue());
        }
      }
      byte[] iv = new byte[12];
      new SecureRandom().nextBytes(iv);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      c.updateAAD(AAD);
      byte[] sealed = c.doFinal(raw.toByteArray());
      File tmp = new File(file.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        out.write(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        out.getFD().sync();
      }
      if (!tmp.renameTo(file)) throw new IllegalStateException("couldn't write the vault");
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("couldn't write the vault: " + e.getMessage(), e);
    }
  }

  private static byte[] unseal(byte[] k, byte[] sealed) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
    c.updateAAD(AAD);
    return c.doFinal(sealed, 12, sealed.length - 12);
  }

  private static Map<String, byte[]> decode(byte[] raw) throws Exception {
    Map<String, byte[]> out = new TreeMap<>();
    try (DataInputStream d = new DataInputStream(new ByteArrayInputStream(raw))) {
      int n = d.readInt();
      for (int i = 0; i < n; i++) {
        String k = d.readUTF();
        byte[] v = new byte[d.readInt()];
        d.readFully(v);
        out.put(k, v);
      }
    }
    return out;
  }
}
