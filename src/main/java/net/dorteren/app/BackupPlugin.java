/*
 * Builds and restores encrypted backups for the web layer. On export, the user confirms through
 * PhoneLock, picks a target file, and a worker thread then gathers the Signal export and the
 * "appdata" key-value store. It encodes both with the passphrase through BackupCodec, writes the
 * result to the picked URI and resolves with the byte count. Import runs the same way: confirm,
 * pick a file, read it into memory within a size cap, decode it, check that both tables are
 * present, then restore through SignalCore. Each PluginCall is carried from the picker to its
 * @ActivityCallback method by name, and the plugin keeps no mutable state of its own.
 */
package net.dorteren.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.dorteren.crypto.BackupCodec;

/**
 * Local backups.
 *
 * Exports the Signal state and the app's own data into one
 * passphrase-encrypted file at a place the user picks, and restores
 * from such a file.
 */
@CapacitorPlugin(name = "Backup")
public class BackupPlugin extends Plugin {

    // Upper bound for a file read into memory on restore.
    private static final long MAX_FILE_BYTES = 512L * 1024 * 1024;

    /**
     * Table names that a decoded backup must contain; export stores its two maps under these same
     * keys.
     */
    private static final String[] TABLES = { "signal", "appdata" };

    /** A random passphrase for a new backup. */
    @PluginMethod
    public void newPassphrase(PluginCall call) {
        JSObject r = new JSObject();
        // Export and import both read the passphrase from the call's "passphrase" option.
        r.put("passphrase", BackupCodec.newPassphrase());
        call.resolve(r);
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        // The file picker opens only from allowed(); on refusal the code and message from
        // PhoneLock go straight to reject.
        PhoneLock.confirm(this, "Back up DoubleBit?", "The backup holds your identity and chats", new PhoneLock.Result() {
            @Override public void allowed() { pickExportTarget(call); }
            @Override public void refused(String code, String message) { call.reject(code, message); }
        });
    }

    private void pickExportTarget(PluginCall call) {
        // Locale.US keeps the digits ASCII, so the suggested name has the form
        // doublebit-yyyy-MM-dd.ttbackup.
        String stamp = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The string "onExportTarget" must match the name of the @ActivityCallback method below,
        // or the result is never delivered.
        startActivityForResult(call,
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, "doublebit-" + stamp + ".ttbackup"),
                "onExportTarget");
    }

    @ActivityCallback
    private void onExportTarget(PluginCall call, ActivityResult result) {
        // A null call means the saved call was lost, so there is no one to answer.
        if (call == null) return;
        // If the user backs out of the picker, there is no data Intent or no URI, and the call is
        // rejected as "cancelled".
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (uri == null) { call.reject("cancelled", "cancelled"); return; }
        // The Signal export, the encoding and the file write all block, so they run on a new
        // thread rather than the caller's.
        new Thread(() -> {
            try {
                // LinkedHashMap keeps "signal" before "appdata" when the map is handed to the
                // encoder.
                Map<String, Map<String, byte[]>> backup = new LinkedHashMap<>();
                backup.put("signal",
                        (Map<String, byte[]>) SignalCore.await(getContext(), SignalCore::exportSignal));
                // The background-alert config is left out of the backup.
                KeystoreKv kv = KeystoreKv.of(getContext(), "appdata");
                // TreeMap passes the app-data entries to the encoder sorted by key.
                Map<String, byte[]> appdata = new TreeMap<>();
                for (String k : kv.keys("")) {
                    if (k.equals("bg/config")) continue;
                    appdata.put(k, kv.get(k));
                }
                backup.put("appdata", appdata);

                // If the call has no passphrase option, the empty string is used.
                byte[] file = BackupCodec.encode(backup, call.getString("passphrase", ""));
                // Mode "wt" truncates the target, so overwriting a longer older file leaves none
                // of its old bytes behind.
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (os == null) throw new IllegalStateException("could not open the file for writing");
                    os.write(file);
                }

                JSObject r = new JSObject();
                // Reports the size of the encrypted file as written, not the size of the raw data.
                r.put("bytes", file.length);
                call.resolve(r);
            } catch (Exception e) {
                // A failure in the Signal export, the encoding or the write is reported with the
                // exception's message.
                call.reject("backup failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void importBackup(PluginCall call) {
        PhoneLock.confirm(this, "Restore a backup?", "It replaces the keys and chats on this phone", new PhoneLock.Result() {
            @Override public void allowed() { pickImportSource(call); }
            @Override public void refused(String code, String message) { call.reject(code, message); }
        });
    }

    private void pickImportSource(PluginCall call) {
        // The picker offers every file type; whether the chosen file is really a backup is decided
        // later by BackupCodec.decode.
        startActivityForResult(call,
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                "onImportSource");
    }

    @ActivityCallback
    private void onImportSource(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (uri == null) { call.reject("cancelled", "cancelled"); return; }
        new Thread(() -> {
            try {
                // readAll refuses files above MAX_FILE_BYTES with a BadBackupException.
                byte[] file = readAll(uri);
                Map<String, Map<String, byte[]>> backup = BackupCodec.decode(file, call.getString("passphrase", ""));

                // Check both tables are there before restoring anything.
                for (String table : TABLES) {
                    // A backup that decodes but lacks a table is refused here, before restore
                    // touches any data.
                    if (backup.get(table) == null)
                        throw new BackupCodec.BadBackupException("backup is missing " + table);
                }
                restore(backup.get("signal"), backup.get("appdata"));
                call.resolve();
            } catch (BackupCodec.BadBackupException e) {
                // Size, decoding and missing-table failures are all rejected with the error code
                // "bad_backup" and the exception text as the message.
                call.reject(e.getMessage(), "bad_backup");
            } catch (Exception e) {
                call.reject("restore failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Replaces the Signal tables and the app data through the core.
     * Runs on the worker thread.
     */
    private void restore(Map<String, byte[]> signal, Map<String, byte[]> appdata) throws Exception {
        // The same application context is passed both to await and to the restore it runs.
        Context app = getContext().getApplicationContext();
        // await expects a task that returns a value, so the lambda returns null and the result is
        // discarded.
        SignalCore.await(app, () -> {
            SignalCore.restore(app, signal, appdata);
            return null;
        });
    }

    /** The SAF-picked file is copied whole into memory (bounded). */
    private byte[] readAll(Uri uri) throws Exception {
        try (InputStream is = getContext().getContentResolver().openInputStream(uri)) {
            if (is == null) throw new IllegalStateException("could not open the file");
            // The size is checked after each chunk of up to 64 KiB, so at most one chunk past the
            // 512 MiB cap (536,870,912 bytes) is ever buffered.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            // The loop ends when read returns -1 at end of stream, or returns 0.
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
                if (bos.size() > MAX_FILE_BYTES)
                    throw new BackupCodec.BadBackupException("file is too large to be a backup");
            }
            return bos.toByteArray();
        }
    }
}
