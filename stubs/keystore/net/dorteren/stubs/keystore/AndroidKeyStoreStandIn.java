/*
 * Stand-in for the phone's "AndroidKeyStore" JCA provider, which Robolectric does not have:
 * an in-memory KeyStore plus an AES KeyGenerator that honours KeyGenParameterSpec's alias and
 * key size. The keys are plain AES keys, so the normal providers' AES/GCM works on them. The
 * console and the tests install it before the app starts.
 */
package net.dorteren.stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "in-memory stand-in for the phone's key store");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Spi.class.getName(), null, null) {
      @Override public Object newInstance(Object param) { return new Spi(keys); }
    });
    putService(new Service(this, "KeyGenerator", "AES", Gen.class.getName(), null, null) {
      @Override public Object newInstance(Object param) { return new Gen(keys); }
    });
  }

  /** Replaces an instance of an earlier sandbox's classes. */
  public static void install() {
    // Like the phone's, the keys outlive the app's process: an instance of these very classes stays.
    if (Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreStandIn) return;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  static final class Gen extends KeyGeneratorSpi {
    private final Map<String, SecretKey> keys;
    private String alias;
    private int bits = 256;
    private SecureRandom random = new SecureRandom();

    Gen(Map<String, SecretKey> keys) { this.keys = keys; }

    @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keysize, SecureRandom r) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
      try { // reflection: KeyGenParameterSpec is an android class (sandbox class loader)
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) bits = size;
      } catch (ReflectiveOperationException e) {
        throw new InvalidAlgorithmParameterException("not a KeyGenParameterSpec: " + spec, e);
      }
      if (r != null) random = r;
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] k = new byte[bits / 8];
      random.nextBytes(k);
      // The key bytes are plain and exportable here, whereas a key from the phone's
      // AndroidKeyStore keeps its material inside the store, and its getEncoded gives null.
      SecretKey key = new SecretKeySpec(k, "AES");
      keys.put(alias, key);
      return key;
    }
  }

  static final class Spi extends KeyStoreSpi {
    private final Map<String, SecretKey> keys;
    Spi(Map<String, SecretKey> keys) { this.keys = keys; }

    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
      SecretKey k = keys.get(alias);
      return k == null ? null : new KeyStore.SecretKeyEntry(k);
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    /**
     * Reports the current time rather than when the key was made, unlike the phone's key store,
     * which keeps each entry's creation date.
     */
    @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    @Override public void engineLoad(InputStream in, char[] pw) {}
  }
}
