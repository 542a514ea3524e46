package net.dorteren.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the DoubleBit core, inside the native library.
 *
 * <p>All core calls run on one dedicated thread with an 8 MiB stack.
 *
 * <p>The vault key is made from {@link SecureRandom} and kept in
 * {@code vault.key}, sealed with AES-GCM under an Android Keystore key.
 * A rotation writes the new key to {@code vault.key.next} before the core
 * switches to it, and the next open tries both files, so a crash in between
 * leaves a key that opens the vault; the open then finishes the rotation.
 * Files that cannot be read are renamed aside rather than deleted.
 */
final class SignalCore {
    /** The core's error when the vault already holds keys. */
    private static final String ALREADY_MOVED = "the vault already has keys";

    /** Receives the outcome of a core task. */
    interface Answer {
        void ok(Object result);
        void failed(Exception error);
    }

    private static final String WRAP_ALIAS = "doublebit-vault-wrap";

    /** Associated data for the sealed key files. */
    private static final byte[] WRAP_AAD = "doublebit-vault-key-v1".getBytes(StandardCharsets.UTF_8);

    /** Associated data for the pending-restore file; also salts its key. */
    private static final byte[] RESTORE_AAD = "doublebit-restore-v1".getBytes(StandardCharsets.UTF_8);

    /** The sealed copy of a restore that is under way. */
    private static final String RESTORE_FILE = "restore.pending";

    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;

    /** Stack size of the core thread. */
    private static final long STACK_BYTES = 8L * 1024 * 1024;

    private static final ExecutorService CORE = Executors.newSingleThreadExecutor(
            r -> {
                // The core calls get an 8 MiB stack (8 × 1024 × 1024 = 8,388,608 bytes), more than
                // a default thread is given. Being one thread, it runs tasks strictly in
                // submission order.
                Thread t = new Thread(null, r, "doublebit-core", STACK_BYTES);
                // A daemon thread does not keep the process alive on its own.
                t.setDaemon(true);
                return t;
            });

    private static boolean opened;
    private static boolean ready;

    /** The open vault's key; a pending restore is sealed under a key derived from it. */
    private static String currentKey;

    private SignalCore() {}

    /**
     * Runs {@code task} on the core thread once the vault is ready; {@code answer}
     * carries the value or the failure back. Tasks run in the order they are submitted.
     */
    static void submit(Context context, Callable<Object> task, Answer answer) {
        Context app = context.getApplicationContext();
        // Every path ends in exactly one call to ok or failed.
        CORE.execute(() -> {
            Object value;
            try {
                readyHere(app);
                value = task.call();
            } catch (Exception e) {
                answer.failed(e);
                return;
            } catch (Throwable t) {
                // An Error on the core thread is still reported through the answer.
                answer.failed(new IllegalStateException(
                        "the core stopped: " + t, t));
                return;
            }
            answer.ok(value);
        });
    }

    /** {@link #submit} without readying the vault first. */
    static void submitRaw(Callable<Object> task, Answer answer) {
        CORE.execute(() -> {
            Object value;
            try {
                value = task.call();
            } catch (Exception e) {
                answer.failed(e);
                return;
            } catch (Throwable t) {
                answer.failed(new IllegalStateException("the core stopped: " + t, t));
                return;
            }
            answer.ok(value);
        });
    }

    /** Runs {@code task} on the core thread and blocks for its result. */
    static <T> T await(Context context, Callable<T> task)
            throws Exception {
        Context app = context.getApplicationContext();
        try {
            return CORE.submit(() -> {
                readyHere(app);
                return task.call();
            }).get();
        } catch (ExecutionException e) {
            // The task's own exception is rethrown unwrapped; only a non-Exception Throwable
            // becomes IllegalStateException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) throw (Exception) cause;
            throw new IllegalStateException("the core stopped: " + cause, cause);
        }
    }

    /** A core failure, carrying the error token the core gave. */
    static final class CoreException extends Exception {
        CoreException(String token) {
            super(token);
        }
    }

    /**
     * The core answers with a JSON envelope: an "error" member means failure, otherwise "result"
     * holds the value, which is null when absent.
     */
    private static Object result(String envelope) throws Exception {
        if (envelope == null) throw new CoreException("the core gave no answer");
        JSONObject o = new JSONObject(envelope);
        if (o.has("error")) {
            throw new CoreException(o.optString("error", "error"));
        }
        return o.opt("result");
    }

    /** One named op of the core. */
    static Object call(String op, JSONObject request) throws Exception {
        return result(CoreNative.call(op, request.toString()));
    }

    /** Seals a provisioning request in the core. */
    static Object sealProvisioning(JSONObject request) throws Exception {
        return result(CoreNative.sealProvisioning(request.toString()));
    }

    /** Whether the core holds an identity. */
    static boolean registered() throws Exception {
        // Anything but a Boolean true, including a null result, counts as not registered.
        return Boolean.TRUE.equals(result(CoreNative.registered()));
    }

    /** Erases the vault, its key files, leftovers and the Java engine's keys. */
    static void wipeEverything(Context context)
            throws Exception {
        if (!CoreNative.load()) {
            throw new IllegalStateException("this build is missing the DoubleBit core");
        }
        File dir = context.getNoBackupFilesDir();
        // An open vault is wiped through the core rather than by deleting files it holds open.
        if (opened) {
            // The open vault is wiped through the core, under a new key.
            wipe(context);
        } else {
            // The prefixes also catch vault.key.next and the scratch .tmp files.
            deleteWhere(dir, n -> n.startsWith("vault.db") || n.startsWith("vault.key"));
        }
        deleteWhere(dir, n -> n.contains(".unreadable-") || n.startsWith(RESTORE_FILE));
        // Nothing is left to move from the Java engine.
        markMoved(context);
        try {
            KeystoreKv.of(context, "signal").eraseAll();
        } catch (Exception ignored) {
            // Best effort: the vault itself is already gone.
        }
        // Only ready is cleared, so the next task reruns the move and restore checks without
        // reopening.
        ready = false;
    }

    private static void deleteWhere(File dir, Predicate<String> gone)
            throws Exception {
        // listFiles gives null when the directory cannot be listed; then nothing is deleted.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Directories are skipped. The first failed delete stops the loop and leaves later
            // files in place.
            if (gone.test(f.getName()) && f.isFile() && !f.delete()) {
                throw new IllegalStateException("couldn't delete " + f.getName());
            }
        }
    }

    /** Wipes the open vault and keys it with a new key. */
    private static void wipe(Context context) throws Exception {
        File[] files = files(context);
        // A crash after the core switches but before the promote leaves vault.key with the old key
        // and vault.key.next with the new one. The next open gets index 1 back and finishes the
        // promote.
        String next = newKey();
        // The new key is saved before the core switches to it, so a crash
        // leaves a key file that opens the vault.
        writeKey(files[INDEX_NEXT], next);
        result(CoreNative.wipe(next));
        // The restore key is derived from currentKey, so a restore sealed before this wipe can no
        // longer be read.
        currentKey = next;
        promote(files[INDEX_NEXT], files[INDEX_KEY]);
    }

    /** The current vault's Signal keys: name → bytes. */
    static Map<String, byte[]> exportSignal()
            throws Exception {
        JSONObject map = (JSONObject) result(CoreNative.exportSignal());
        Map<String, byte[]> out = new TreeMap<>();
        for (Iterator<String> it = map.keys(); it.hasNext(); ) {
            String name = it.next();
            out.put(name, Base64.decode(map.getString(name), Base64.NO_WRAP));
        }
        return out;
    }

    /**
     * Replaces the vault's Signal keys and the app data with a backup's. Both
     * tables are first sealed to {@code restore.pending}, so the next start can
     * finish a restore that was cut short. The restore is tried twice; if both
     * attempts fail, the pending file is set aside and the failure is thrown.
     */
    static void restore(Context context, Map<String, byte[]> signal, Map<String, byte[]> appState)
            throws Exception {
        File pending = files(context)[INDEX_RESTORE];
        // The pending file is written and synced before anything is changed, so a crash
        // mid-restore always leaves a complete copy to replay.
        writeSealed(pending, restoreKey(), RESTORE_AAD, encodeTables(signal, appState));
        try {
            applyRestore(context, signal, appState);
        } catch (Exception taken) {
            try {
                applyRestore(context, signal, appState);
            } catch (Exception dying) {
                // Set aside rather than left in place, so the next start does not replay a restore
                // that already failed twice.
                setAside(pending);
                throw dying;
            }
        }
        // An undeletable pending file is renamed so it is not applied again.
        if (!pending.delete()) setAside(pending);
    }

    /** Two tables, each a count followed by length-prefixed names and values. */
    private static byte[] encodeTables(Map<String, byte[]> signal, Map<String, byte[]> appState)
            throws Exception {
        // Worked size: signal {"a": two bytes} and an empty appState encode as 4 + (4 + 1) + (4 +
        // 2) + 4 = 19 bytes. All ints are big-endian.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream d = new DataOutputStream(out)) {
            for (Map<String, byte[]> table : Arrays.asList(signal, appState)) {
                d.writeInt(table.size());
                for (Map.Entry<String, byte[]> e : table.entrySet()) {
                    byte[] name = e.getKey().getBytes(StandardCharsets.UTF_8);
                    d.writeInt(name.length);
                    d.write(name);
                    d.writeInt(e.getValue().length);
                    d.write(e.getValue());
                }
            }
        }
        return out.toByteArray();
    }

    private static Map<String, Map<String, byte[]>> decodeTables(byte[] bytes)
            throws Exception {
        Map<String, Map<String, byte[]>> out = new LinkedHashMap<>();
        try (DataInputStream d = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The order must match encodeTables: signal first, then appdata.
            for (String which : new String[]{"signal", "appdata"}) {
                int count = d.readInt();
                Map<String, byte[]> table = new TreeMap<>();
                for (int i = 0; i < count; i++) {
                    // A negative or oversized length throws here; finishRestore then sets the file
                    // aside.
                    byte[] name = new byte[d.readInt()];
                    d.readFully(name);
                    byte[] value = new byte[d.readInt()];
                    d.readFully(value);
                    table.put(new String(name, StandardCharsets.UTF_8), value);
                }
                out.put(which, table);
            }
        }
        return out;
    }

    /** One complete attempt: the core's table first, then the app data. */
    private static void applyRestore(
            Context context, Map<String, byte[]> signal, Map<String, byte[]> appState)
            throws Exception {
        JSONObject table = new JSONObject();
        for (Map.Entry<String, byte[]> e : signal.entrySet()) {
            table.put(e.getKey(), Base64.encodeToString(e.getValue(), Base64.NO_WRAP));
        }
        // The Signal table goes to the core; only the app data goes to KeystoreKv.
        result(CoreNative.replaceSignal(table.toString()));
        Map<String, Map<String, byte[]>> both = new LinkedHashMap<>();
        both.put("appdata", appState);
        KeystoreKv.replaceTables(context, both);
    }

    private static File[] files(Context context) {
        // The order of this array is fixed by the INDEX_ constants below.
        return new File[]{
                new File(context.getNoBackupFilesDir(), "vault.db"),
                new File(context.getNoBackupFilesDir(), "vault.key"),
                new File(context.getNoBackupFilesDir(), "vault.key.next"),
                new File(context.getNoBackupFilesDir(), RESTORE_FILE)
        };
    }

    /** Indices into {@link #files}. */
    private static final int INDEX_DB = 0;
    private static final int INDEX_KEY = 1;
    /** The key a rotation writes first; open tries it too. */
    private static final int INDEX_NEXT = 2;
    /** The pending restore, finished by the next start if cut short. */
    private static final int INDEX_RESTORE = 3;

    // ------------------------------------------------------------------
    // Core-thread work.
    // ------------------------------------------------------------------

    /** Opens and prepares the vault once per process; runs on the core thread only. */
    private static void readyHere(Context context)
            throws Exception {
        if (ready) return;
        if (!CoreNative.load()) {
            throw new IllegalStateException("this build is missing the DoubleBit core");
        }
        // opened is kept apart from ready, so a failed move or restore is retried on the next task
        // without opening the vault again.
        if (!opened) {
            open(context);
            opened = true;
        }
        // Both need the open vault.
        moveFromJavaEngine(context);
        finishRestore(context);
        ready = true;
    }

    private static void open(Context context)
            throws Exception {
        File[] files = files(context);
        File db = files[INDEX_DB];

        // Scratch files of an interrupted write are debris.
        new File(files[INDEX_KEY].getPath() + ".tmp").delete();
        new File(files[INDEX_NEXT].getPath() + ".tmp").delete();
        new File(files[INDEX_RESTORE].getPath() + ".tmp").delete();

        String envKey = readKeyOrSetAside(files[INDEX_KEY]);
        String stdKey = readKeyOrSetAside(files[INDEX_NEXT]);

        if (envKey == null && stdKey == null) {
            // A vault that no key file can open is set aside with its files.
            if (db.exists()) {
                startAgain(context, "no readable key file");
                return;
            }
            // No vault yet: make its first key.
            String fresh = newKey();
            // The key is saved before the core creates the vault, so the vault never exists
            // without a key file.
            writeKey(files[INDEX_KEY], fresh);
            envKey = fresh;
        }

        JSONArray keys = new JSONArray();
        // vault.key goes first, so index 0 means vault.key, unless that file was just set aside;
        // then index 0 is the next key.
        if (envKey != null) keys.put(envKey);
        if (stdKey != null) keys.put(stdKey);

        try {
            int index = ((Number) result(
                    CoreNative.open(db.getPath(), keys.toString()))).intValue();
            opened = true;
            // The core reports which key in the array opened the vault; anything outside
            // 0..length-1 is refused.
            if (index < 0 || index >= keys.length()) {
                throw new IllegalStateException("the vault opened with an unknown key");
            }
            // If vault.key was set aside above it no longer exists, and a success at index 0 came
            // from the next key, so it falls through to the promote.
            if (files[INDEX_KEY].exists() && index == 0) {
                // The saved key opened the vault; a next key is left over.
                currentKey = keys.getString(0);
                if (files[INDEX_NEXT].exists() && !files[INDEX_NEXT].delete()) {
                    throw new IllegalStateException("couldn't remove an old key");
                }
                return;
            }
            // The next key opened the vault: finish the interrupted rotation.
            currentKey = keys.getString(index);
            promote(files[INDEX_NEXT], files[INDEX_KEY]);
        } catch (CoreException e) {
            // Only a wrong key starts again; any other failure leaves the files alone.
            if ("wrong_key".equals(e.getMessage())) {
                startAgain(context, "no key fits");
            } else {
                throw e;
            }
        }
    }

    /**
     * Reads a key file, setting it aside when it still fails after two retries
     * 300 ms apart.
     */
    private static String readKeyOrSetAside(File file)
            throws Exception {
        if (!file.exists()) return null;
        int tries = 0;
        while (true) {
            try {
                return readKey(file);
            } catch (AEADBadTagException | DamagedKeyFile e) {
                // Three reads in all, with two 300 ms waits (600 ms) between them, before the file
                // is given up.
                if (tries++ < 2) {
                    Thread.sleep(300);
                    continue;
                }
                setAside(file);
                return null;
            }
        }
    }

    /** Renames a file out of the way, keeping it for recovery by hand. */
    private static void setAside(File file) {
        // A missing file is a no-op. The suffix is the time in whole seconds.
        if (file.exists() && !file.renameTo(new File(
                file.getPath() + ".unreadable-" + (System.currentTimeMillis() / 1000)))) {
            throw new IllegalStateException("couldn't set " + file.getName() + " aside");
        }
    }

    /** Sets the whole vault set aside and opens a fresh vault under a new key. */
    private static void startAgain(Context context, String why)
            throws Exception {
        File[] files = files(context);
        if (files[INDEX_DB].exists()) {
            result(CoreNative.setAside(files[INDEX_DB].getPath()));
        }
        setAside(files[INDEX_KEY]);
        setAside(files[INDEX_NEXT]);
        // The pending restore is sealed under a key derived from the old vault key, so it could
        // not be read under the fresh one.
        setAside(files[INDEX_RESTORE]);

        String fresh = newKey();
        writeKey(files[INDEX_KEY], fresh);
        // The new key file is written before the core opens the new vault under it.
        result(CoreNative.open(files[INDEX_DB].getPath(), new JSONArray().put(fresh).toString()));
        opened = true;
        currentKey = fresh;
    }

    // ------------------------------------------------------------------
    // Moving keys out of the Java engine, done by the core.
    // ------------------------------------------------------------------

    private static File movedMarker(Context context) {
        return new File(context.getNoBackupFilesDir(), "java-engine-moved");
    }

    private static void markMoved(Context context)
            throws Exception {
        File marker = movedMarker(context);
        if (!marker.exists()) {
            // An empty file; its existence is the whole record. It and its directory entry are
            // synced so it survives a crash before the erase.
            try (FileOutputStream stream = new FileOutputStream(marker)) {
                stream.getFD().sync();
            }
            syncDir(marker.getParentFile());
        }
    }

    /**
     * Moves the Java engine's keys into the vault, once. They are erased only
     * after the core gives every one of them back byte for byte.
     */
    private static void moveFromJavaEngine(Context context)
            throws Exception {
        KeystoreKv old = KeystoreKv.of(context, "signal");
        if (movedMarker(context).exists()) {
            // Already moved: erase whatever is left behind.
            try {
                if (!old.keys("").isEmpty()) {
                    old.eraseAll();
                }
            } catch (RuntimeException ignored) {
                // Leftovers are tried again on the next start.
            }
            return;
        }

        List<String> names = old.keys("");
        if (names.isEmpty()) {
            markMoved(context);
            return;
        }
        Map<String, byte[]> table = new TreeMap<>();
        for (String name : names) {
            byte[] v = old.get(name);
            // A name whose value has vanished since the listing is not moved.
            if (v != null) table.put(name, v);
        }

        try {
            result(CoreNative.importSignal(toJson(table).toString()));
        } catch (CoreException e) {
            // A vault that already has keys goes on to the check below.
            if (!e.getMessage().startsWith(ALREADY_MOVED)) throw e;
        }

        Map<String, byte[]> back = exportSignal();
        for (Map.Entry<String, byte[]> e : table.entrySet()) {
            if (!Arrays.equals(e.getValue(), back.get(e.getKey()))) {
                throw new IllegalStateException(
                        "moving the keys didn't check out; nothing was erased");
            }
        }
        // Marked before the erase, so a partly erased store is never read later as a fresh table
        // to move.
        markMoved(context);
        old.eraseAll();
    }

    /**
     * Finishes a restore the last process left pending. A pending file that
     * cannot be read or applied is set aside.
     */
    private static void finishRestore(Context context) {
        File pending = files(context)[INDEX_RESTORE];
        if (!pending.exists()) return;
        try {
            Map<String, Map<String, byte[]>> tables = decodeTables(
                    readSealed(pending, restoreKey(), RESTORE_AAD));
            applyRestore(context, tables.get("signal"), tables.get("appdata"));
            // Set aside also when it cannot be read, including after a fresh start under a new
            // vault key.
            if (!pending.delete()) setAside(pending);
        } catch (Exception e) {
            setAside(pending);
        }
    }

    // ------------------------------------------------------------------
    // Crash-safe replacement.
    // ------------------------------------------------------------------

    private static void promote(File newKey, File key)
            throws Exception {
        // Either vault.key is replaced whole by the next key, or the rename fails and both files
        // stay as they were.
        if (!newKey.renameTo(key)) {
            throw new IllegalStateException("couldn't save the vault key");
        }
        syncDir(key.getParentFile());
    }

    /** Flushes a directory's entries, through the core. */
    private static void syncDir(File dir)
            throws Exception {
        result(CoreNative.syncDir(dir.getPath()));
    }

    // ------------------------------------------------------------------
    // Keys.
    // ------------------------------------------------------------------

    /** 32 random bytes, Base64 without line breaks. */
    private static String newKey() {
        byte[] entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        // 32 bytes give 44 Base64 characters, all ASCII, which is why the key files use US_ASCII.
        return Base64.encodeToString(entropy, Base64.NO_WRAP);
    }

    private static synchronized SecretKey existingWrapKey()
            throws Exception {
        // Reading never creates the Keystore key: a fresh key could not open files sealed under a
        // lost one. A missing alias is reported as a damaged file so the file is set aside.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(WRAP_ALIAS)) {
            // Without the wrap key the file can never be read again.
            throw new DamagedKeyFile();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry(WRAP_ALIAS, null)).getSecretKey();
    }

    private static synchronized SecretKey wrapKey()
            throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Created once, on the first key file written. It is AES-256 for GCM without padding.
        if (store.containsAlias(WRAP_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(WRAP_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(WRAP_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private static void writeKey(File file, String key)
            throws Exception {
        writeSealed(file, wrapKey(), WRAP_AAD, key.getBytes(StandardCharsets.US_ASCII));
    }

    /** Reads a key file under the existing Keystore key; never creates one. */
    private static String readKey(File file)
            throws Exception {
        return new String(readSealed(file, existingWrapKey(), WRAP_AAD), StandardCharsets.US_ASCII);
    }

    /** The pending restore's key: SHA-256 over its associated data and the current vault key. */
    private static SecretKey restoreKey() throws Exception {
        // The digest is 32 bytes, so this is an AES-256 key. It changes whenever the vault key
        // changes.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(RESTORE_AAD);
        sha.update(Base64.decode(currentKey, Base64.NO_WRAP));
        return new SecretKeySpec(sha.digest(), "AES");
    }

    private static void writeSealed(File file, SecretKey wrap, byte[] aad, byte[] plain)
            throws Exception {
        // Written to a scratch file and synced, then renamed over the target
        // and the directory synced.
        byte[] blob = encrypt(wrap, aad, plain);
        // A crash at any point leaves either the old file or the new one whole. open deletes a
        // stray .tmp.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(blob);
            stream.getFD().sync();
        }
        if (!tmp.renameTo(file)) {
            throw new IllegalStateException("couldn't save " + file.getName());
        }
        syncDir(file.getParentFile());
    }

    private static byte[] readSealed(File file, SecretKey wrap, byte[] aad)
            throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A file of 12 bytes or fewer cannot hold an IV plus any ciphertext.
        if (bytes.length <= IV_LEN) throw new DamagedKeyFile();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, wrap,
                new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LEN));
        // Different associated data keeps a restore file from being read as a key file, and the
        // other way round. A mismatch fails as a bad tag.
        cipher.updateAAD(aad);
        return cipher.doFinal(bytes, IV_LEN, bytes.length - IV_LEN);
    }

    /** The key file is too short, or the Keystore key that sealed it is gone. */
    private static final class DamagedKeyFile extends Exception {
        DamagedKeyFile() {
            super("the vault key file is damaged");
        }
    }

    /** IV followed by the AES-GCM ciphertext. */
    private static byte[] encrypt(SecretKey wrap, byte[] aad, byte[] plain)
            throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, wrap);
        cipher.updateAAD(aad);
        byte[] ciphertext = cipher.doFinal(plain);
        // The provider picks the IV; it is stored as the first 12 bytes, with the ciphertext and
        // its 128-bit tag after it.
        return ByteBuffer.allocate(IV_LEN + ciphertext.length)
                .put(cipher.getIV()).put(ciphertext).array();
    }

    private static JSONObject toJson(Map<String, byte[]> table)
            throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, byte[]> e : table.entrySet()) {
            out.put(e.getKey(), Base64.encodeToString(e.getValue(), Base64.NO_WRAP));
        }
        return out;
    }
}
