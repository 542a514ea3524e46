/*
 * Keeps string-keyed byte values in two fixed tables, signal and appdata, in one SQLite file, and
 * encrypts each value with AES-GCM under a key held in the Android Keystore. of hands out one
 * instance per table. All instances share one database handle and the same master key, and each
 * keeps its own plaintext cache that get fills and that put, remove and the bulk operations update
 * or clear. Values are sealed on write with the row key as associated data, read back in chunks,
 * then opened. replaceTables rewrites whole tables in one transaction, and eraseAll wipes one
 * table and then compacts the file.
 */
package net.dorteren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.dorteren.crypto.KeyValueStore;

final class KeystoreKv implements KeyValueStore {
  private static final String DB_NAME = "tt-secure.db";
  private static final String KEY_ALIAS = "terminal-talk-master";
  /**
   * Each stored blob starts with a 12-byte IV, and the 128-bit setting means doFinal appends a
   * 16-byte tag to the ciphertext.
   */
  private static final int IV_LEN = 12;
  private static final int TAG_BITS = 128;
  /**
   * Each substr query fetches at most 524288 bytes of a blob.
   */
  private static final int READ_CHUNK = 512 * 1024;

  /**
   * Holds one instance per table name and is guarded by the class lock taken in of.
   */
  private static final Map<String, KeystoreKv> INSTANCES = new HashMap<>();
  private static SQLiteDatabase shared;

  private final SQLiteDatabase db;
  private final SecretKey key;
  private final String table;
  /**
   * Maps a key to its plaintext; a null value records that the row is known to be absent. It is
   * only touched under the instance lock or while replaceTables holds it.
   */
  private final Map<String, byte[]> cache = new HashMap<>();

  private KeystoreKv(Context ctx, String table) throws Exception {
    // Only these two names pass, so the table name concatenated into the SQL below is always one
    // of the two tables Helper creates.
    if (!table.equals("signal") && !table.equals("appdata")) throw new IllegalArgumentException("unknown table");
    this.table = table;
    this.db = openDb(ctx);
    this.key = masterKey();
  }

  /**
   * Opens the single writable handle on first use, and both tables share it. The application
   * context is used so the handle does not keep an activity alive.
   */
  private static synchronized SQLiteDatabase openDb(Context ctx) {
    if (shared == null) {
      shared = new Helper(ctx.getApplicationContext()).getWritableDatabase();
    }
    return shared;
  }

  /**
   * The class lock makes two racing callers for the same table get the same object, and so the
   * same cache.
   */
  static synchronized KeystoreKv of(Context ctx, String table) throws Exception {
    KeystoreKv existing = INSTANCES.get(table);
    if (existing == null) {
      existing = new KeystoreKv(ctx, table);
      INSTANCES.put(table, existing);
    }
    return existing;
  }

  /**
   * Loads the AES key stored under the alias, or generates a 256-bit GCM key with no padding. The
   * lock stops the first use from both tables from generating twice.
   */
  private static synchronized SecretKey masterKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(KEY_ALIAS)) {
      return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
    }
    KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return gen.generateKey();
  }

  // Stored blob is IV followed by ciphertext; the row key is bound in as AAD.
  private byte[] seal(String k, byte[] v) {
    try {
      // No IV is passed, so the cipher makes a fresh one, which getIV returns. For a 10-byte
      // value, doFinal gives 26 bytes (10 plus a 16-byte tag) and the blob is 38 bytes.
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, key);
      c.updateAAD(k.getBytes(StandardCharsets.UTF_8));
      byte[] enc = c.doFinal(v);
      return ByteBuffer.allocate(IV_LEN + enc.length).put(c.getIV()).put(enc).array();
    } catch (Exception e) {
      throw new IllegalStateException("keystore encrypt failed", e);
    }
  }

  private byte[] open(String k, byte[] blob) {
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      // The first IV_LEN bytes give the IV. The AAD must equal the row key used at seal time, so a
      // blob stored under another key fails the tag check and raises IllegalStateException.
      c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, blob, 0, IV_LEN));
      c.updateAAD(k.getBytes(StandardCharsets.UTF_8));
      return c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
    } catch (Exception e) {
      throw new IllegalStateException("couldn't unlock stored data", e);
    }
  }

  /**
   * Each outer entry names a table whose rows replace all of that table's existing rows; tables
   * absent from the map stay as they are. An unknown name makes of throw inside the transaction,
   * so nothing is committed. Both instance locks are held, signal then appdata, so no get or put
   * runs during the rewrite.
   */
  static void replaceTables(Context ctx, Map<String, Map<String, byte[]>> newTables) throws Exception {
    KeystoreKv signal = of(ctx, "signal"), appdata = of(ctx, "appdata");
    synchronized (signal) {
      synchronized (appdata) {
        // signal.db is the shared handle, so one transaction covers both tables.
        SQLiteDatabase db = signal.db;
        db.beginTransaction();
        try {
          for (Map.Entry<String, Map<String, byte[]>> table : newTables.entrySet()) {
            KeystoreKv kv = of(ctx, table.getKey());
            db.delete(kv.table, null, null);
            for (Map.Entry<String, byte[]> row : table.getValue().entrySet()) {
              ContentValues cv = new ContentValues();
              cv.put("k", row.getKey());
              cv.put("v", kv.seal(row.getKey(), row.getValue()));
              db.insertOrThrow(kv.table, null, cv);
            }
          }
          db.setTransactionSuccessful();
        } finally {
          db.endTransaction();
          // The caches are cleared in finally, on commit or rollback alike, so the next reads come
          // from the database.
          signal.cache.clear();
          appdata.cache.clear();
        }
      }
    }
  }

  @Override
  public synchronized byte[] get(String k) {
    // containsKey is used rather than a null check so that a cached absence also skips the query.
    if (cache.containsKey(k)) return cache.get(k);
    byte[] sealed = readSealed(k);
    // If the blob fails authentication, open throws before anything is cached.
    byte[] plain = sealed == null ? null : open(k, sealed);
    cache.put(k, plain);
    return plain;
  }

  // Reads the blob in chunks so large rows don't overflow the cursor window.
  private byte[] readSealed(String k) {
    long len;
    try (Cursor c = db.rawQuery("SELECT length(v) FROM " + table + " WHERE k = ?", new String[]{k})) {
      // No row gives null; length of a BLOB column counts bytes.
      if (!c.moveToFirst() || c.isNull(0)) return null;
      len = c.getLong(0);
    }
    // Keeps the array size a little under the largest int, which is the limit on a byte array's
    // size.
    if (len > Integer.MAX_VALUE - 8L) throw new IllegalStateException("stored data is too large");
    byte[] out = new byte[(int) len];
    // substr is 1-based, hence off + 1. A 1,200,000-byte blob is read at offsets 0, 524288 and
    // 1048576, and the last piece is 151424 bytes.
    for (long off = 0; off < len; off += READ_CHUNK) {
      try (Cursor c = db.rawQuery(
          "SELECT substr(v, ?, ?) FROM " + table + " WHERE k = ?",
          new String[]{String.valueOf(off + 1), String.valueOf(READ_CHUNK), k})) {
        if (!c.moveToFirst()) throw new IllegalStateException("stored data changed while reading");
        byte[] piece = c.getBlob(0);
        // A missing piece, or one that would run past the array, means the row was replaced
        // between queries, so the read fails rather than overrun the array.
        if (piece == null || off + piece.length > len) {
          throw new IllegalStateException("stored data changed while reading");
        }
        System.arraycopy(piece, 0, out, (int) off, piece.length);
      }
    }
    return out;
  }

  @Override
  public synchronized void put(String k, byte[] v) {
    ContentValues cv = new ContentValues();
    cv.put("k", k);
    cv.put("v", seal(k, v));
    // CONFLICT_REPLACE overwrites any row that has the same primary key k.
    db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    // The clone keeps later changes to the caller's array out of the cache.
    cache.put(k, v.clone());
  }

  @Override
  public synchronized void remove(String k) {
    db.delete(table, "k = ?", new String[]{k});
    // Caching null lets the next get return absence without a query.
    cache.put(k, null);
  }

  @Override
  public synchronized void removePrefix(String prefix) {
    // Matches rows whose first prefix.length() characters equal prefix, so an empty prefix deletes
    // every row. The whole cache is cleared because the removed keys are not known here.
    db.delete(table, "substr(k, 1, ?) = ?", new String[]{String.valueOf(prefix.length()), prefix});
    cache.clear();
  }

  synchronized void eraseAll() {
    db.beginTransaction();
    try {
      try (Cursor securePrimed = db.rawQuery("PRAGMA secure_delete = ON", null)) {
        securePrimed.moveToFirst();
      }
      db.delete(table, null, null);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      cache.clear();
    }
    try {
      // VACUUM comes after the transaction ends because SQLite refuses it inside one. Its failure
      // is ignored, since the rows are already deleted.
      db.execSQL("VACUUM");
    } catch (RuntimeException ignored) {
    }
    // A TRUNCATE checkpoint copies the write-ahead log into the main file and empties the log;
    // errors are ignored, like those from VACUUM.
    try (Cursor wal = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
      wal.moveToFirst();
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  public synchronized List<String> keys(String prefix) {
    List<String> out = new ArrayList<>();
    try (Cursor c = db.rawQuery(
        "SELECT k FROM " + table + " WHERE substr(k, 1, ?) = ? ORDER BY k",
        new String[]{String.valueOf(prefix.length()), prefix})) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    return out;
  }

  /**
   * Builds schema version 1 with two identical tables, each with a text primary key k and a
   * non-null blob v; onUpgrade does nothing.
   */
  private static final class Helper extends SQLiteOpenHelper {
    Helper(Context ctx) {
      super(ctx, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE IF NOT EXISTS signal (k TEXT PRIMARY KEY, v BLOB NOT NULL)");
      db.execSQL("CREATE TABLE IF NOT EXISTS appdata (k TEXT PRIMARY KEY, v BLOB NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
}
