package net.dorteren.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a dump of named key/value tables into a backup byte layout and back.
 *
 * <p>The content key is {@code PBKDF2-HMAC-SHA256} over the digit string of a
 * 30-digit decimal passphrase. The payload is sealed with AES-GCM; the magic is
 * bound in as AAD.
 *
 * <p>Layout: {@code "TTBK" | ver(1) | salt(16) | iv(12) | ciphertext+tag} where the
 * plaintext is {@code gzip(entries)}.
 */
public final class BackupCodec {

  private BackupCodec() {}

  /** Thrown when a backup file can't be opened. */
  public static final class BadBackupException extends Exception {
    public BadBackupException(String message) {
      super(message);
    }
  }

  private static final byte[] MAGIC = "TTBK".getBytes(StandardCharsets.US_ASCII);
  private static final byte VERSION = 1;

  private static final int ITERATIONS = 310_000;

  private static final int SALT_LEN = 16;
  private static final int IV_LEN = 12; // GCM's recommended nonce size

  // Bound the allocation against a corrupt header.
  private static final int MAX_ENTRIES = 1_000_000;


  /** A fresh random 30-digit passphrase for a new backup, in groups of five separated by spaces. */
  public static String newPassphrase() {
    SecureRandom rng = new SecureRandom();
    while (true) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 30; i++) {
        if (i > 0 && i % 5 == 0) sb.append(' ');
        sb.append((char) ('0' + rng.nextInt(10)));
      }
      String p = sb.toString();
      // Retry until the draw passes the strength check.
      if (strongPassphrase(p)) return p;
    }
  }

  /**
   * The content key, derived from the 30-digit decimal passphrase — digits only,
   * spaces ignored — and the given salt.
   */
  private static byte[] deriveKey(String passphrase, byte[] salt) throws GeneralSecurityException {
    char[] digits = passphrase.replaceAll("[^0-9]", "").toCharArray();
    if (digits.length != 30) {
      throw new GeneralSecurityException("passphrase must be 30 digits");
    }
    PBEKeySpec spec = new PBEKeySpec(digits, salt, ITERATIONS, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } finally {
      spec.clearPassword();
      Arrays.fill(digits, '0');
    }
  }

  /**
   * A backup passphrase must have exactly 30 digits, with at least six distinct
   * digit values among them.
   */
  static boolean strongPassphrase(String passphrase) {
    String digits = passphrase.replaceAll("[^0-9]", "");
    return digits.length() == 30 && digits.chars().distinct().count() >= 6;
  }

  /**
   * Encrypt a set of named key/value tables into backup bytes.
   *
   * @param tables table name to (entry key to raw value bytes)
   * @throws Exception if encryption fails (does not expose partial output)
   */
  public static byte[] encode(
      Map<String, Map<String, byte[]>> tables, String passphrase) throws Exception {
    if (!strongPassphrase(passphrase)) {
      throw new GeneralSecurityException("use the passphrase the app made for this backup");
    }
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
      out.writeInt(tables.size());
      for (Map.Entry<String, Map<String, byte[]>> table : tables.entrySet()) {
        out.writeUTF(table.getKey());
        out.writeInt(table.getValue().size());
        for (Map.Entry<String, byte[]> entry : table.getValue().entrySet()) {
          out.writeUTF(entry.getKey());
          out.writeInt(entry.getValue().length);
          out.write(entry.getValue());
        }
      }
    }

    SecureRandom rng = new SecureRandom();
    byte[] salt = new byte[SALT_LEN];
    byte[] iv = new byte[IV_LEN];
    rng.nextBytes(salt);
    rng.nextBytes(iv);

    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(
        Cipher.ENCRYPT_MODE,
        new SecretKeySpec(deriveKey(passphrase, salt), "AES"),
        new GCMParameterSpec(128, iv));
    c.updateAAD(MAGIC);
    byte[] ciphertext = c.doFinal(raw.toByteArray());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(MAGIC);
    out.write(VERSION);
    out.write(salt);
    out.write(iv);
    out.write(ciphertext);
    return out.toByteArray();
  }

  /**
   * Decrypt backup bytes back into named key/value tables.
   *
   * @throws BadBackupException if the phrase is wrong or the magic does not match
   * @throws Exception if the ciphertext cannot be decrypted or parsed (details not exposed)
   */
  public static Map<String, Map<String, byte[]>> decode(byte[] data, String passphrase)
      throws Exception {
    if (data.length < MAGIC.length + 1 + SALT_LEN + IV_LEN + 16 // 16 = GCM tag
        || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
      throw new BadBackupException("not a DoubleBit backup file");
    }
    int p = MAGIC.length;
    if (data[p] != VERSION) {
      throw new BadBackupException("backup was made by a newer version of the app");
    }
    p += 1;
    byte[] salt = Arrays.copyOfRange(data, p, p + SALT_LEN);
    p += SALT_LEN;
    byte[] iv = Arrays.copyOfRange(data, p, p + IV_LEN);
    p += IV_LEN;
    byte[] ciphertext = Arrays.copyOfRange(data, p, data.length);

    byte[] raw;
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(deriveKey(passphrase, salt), "AES"),
          new GCMParameterSpec(128, iv));
      c.updateAAD(MAGIC);
      raw = c.doFinal(ciphertext);
    } catch (GeneralSecurityException e) {
      throw new BadBackupException("wrong passphrase, or the file is damaged");
    }

    return readTables(raw);
  }

  private static Map<String, Map<String, byte[]>> readTables(byte[] plaintext)
      throws IOException, BadBackupException {
    Map<String, Map<String, byte[]>> tables = new LinkedHashMap<>();
    try (DataInputStream in =
        new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(plaintext)))) {
      int tableCount = in.readInt();
      if (tableCount < 0 || tableCount > 16) throw new BadBackupException("backup is damaged");
      for (int t = 0; t < tableCount; t++) {
        String name = in.readUTF();
        int n = in.readInt();
        if (n < 0 || n > MAX_ENTRIES) throw new BadBackupException("backup is damaged");
        Map<String, byte[]> entries = new TreeMap<>();
        for (int i = 0; i < n; i++) {
          String key = in.readUTF();
          int len = in.readInt();
          if (len < 0 || len > 64 * 1024 * 1024) {
            throw new BadBackupException("backup is damaged");
          }
          byte[] value = new byte[len];
          in.readFully(value);
          entries.put(key, value);
        }
        tables.put(name, entries);
      }
    }
    return tables;
  }
}
