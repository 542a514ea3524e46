package net.dorteren.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Streaming download + per-chunk decrypt for received files.
 *
 * Bytes are written straight to a Downloads entry — MediaStore on Android 10+,
 * the app's own Downloads directory below that.
 *
 * Format (db-att-v2): [piece_i sealed under AES-256-GCM] ‖ tag, nonce =
 * base_nonce XOR big-endian(piece_index) in the last 4 bytes, AAD =
 * "db-att-v2" ‖ piece_index_be32 ‖ is_final. Verified piece-by-piece as it
 * lands, so a tampered chunk fails the save and the partial entry is removed.
 * Decrypted bytes never touch the JS↔native bridge as base64 — only the saved
 * file name comes back.
 */
@CapacitorPlugin(name = "FileSave")
public class FileSavePlugin extends Plugin {

    // Cap the cipher request BODY (~32 MB), not the piece count.
    private static final long BYTES_PER_REQUEST = 32L * 1024 * 1024;
    private static final int REQUEST_TRIES = 4;

    private static final long MAX_FILE = 5L * 1024 * 1024 * 1024;
    private static final long MIN_CHUNK = 64L * 1024;
    private static final long MAX_CHUNK = 16L * 1024 * 1024;
    private static final int TAG = 16;
    private static final byte[] LABEL = "db-att-v2".getBytes(StandardCharsets.US_ASCII);

    // No redirects; bounded connect and read timeouts.
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    @PluginMethod
    public void save(PluginCall call) {
        String id = call.getString("id", "");
        String name = safeName(call.getString("name", "file"));
        long size = call.getData().optLong("size", 0);
        long chunk = call.getData().optLong("chunk", 0);

        byte[] key, baseNonce;
        try {
            key = Base64.decode(call.getString("key", ""), Base64.NO_WRAP);
            baseNonce = Base64.decode(call.getString("iv", ""), Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            call.reject("bad file details");
            return;
        }
        if (!id.matches("[0-9a-fA-F-]{36}")
                || key.length != 32 || baseNonce.length != 12
                || size <= 0 || size > MAX_FILE
                || chunk < MIN_CHUNK || chunk > MAX_CHUNK) {
            call.reject("bad file details");
            return;
        }

        // Network + crypto off the main thread; the bridge call returns only
        // the saved name.
        new Thread(() -> {
            try {
                String[] sess = savedSession(getContext());
                JSObject out = new JSObject();
                out.put("name", download(sess[0], sess[1], id, key, baseNonce, chunk, size, name));
                call.resolve(out);
            } catch (Throwable t) {
                call.reject(t instanceof Exception && t.getMessage() != null
                        ? t.getMessage() : "couldn't save the file");
            }
        }, "file-save").start();
    }

    /** The signed-in server + bearer from the KeystoreKv app state. */
    private static String[] savedSession(Context ctx) throws Exception {
        KeystoreKv kv = KeystoreKv.of(ctx, "appdata");
        byte[] state = kv.get("state/v1");
        if (state == null) throw new IllegalStateException("this phone isn't signed in");
        JSONObject account = new JSONObject(new String(state, StandardCharsets.UTF_8))
                .optJSONObject("account");
        if (account == null) throw new IllegalStateException("this phone isn't signed in");
        String server = account.optString("server").replaceAll("/+$", "");
        String token = account.optString("token");
        if (!server.startsWith("https://") || token.isEmpty()) {
            throw new IllegalStateException("this phone isn't signed in");
        }
        return new String[]{server, token};
    }

    // nonce XOR big-endian(piece) across the last 4 bytes of the 12-byte base
    // nonce.
    static byte[] nonce(byte[] base, int piece) {
        byte[] n = base.clone();
        n[8]  ^= (byte) (piece >>> 24);
        n[9]  ^= (byte) (piece >>> 16);
        n[10] ^= (byte) (piece >>> 8);
        n[11] ^= (byte) piece;
        return n;
    }

    static byte[] aad(int piece, boolean isFinal) {
        return ByteBuffer.allocate(LABEL.length + 5)
                .put(LABEL).putInt(piece).put(isFinal ? (byte) 1 : 0).array();
    }

    /** Open one piece (sealed = ciphertext ‖ tag); throws on tamper. */
    static byte[] openPiece(byte[] key, byte[] baseNonce, int piece, boolean isFinal,
                            byte[] sealed, int off, int len) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG * 8, nonce(baseNonce, piece)));
        c.updateAAD(aad(piece, isFinal));
        try {
            return c.doFinal(sealed, off, len);
        } catch (AEADBadTagException tampered) {
            throw new IllegalStateException("the file failed its integrity check");
        }
    }

    // One authenticated range GET with bounded retry/backoff.
    private byte[] fetchRange(String url, String bearer, long start, long end) throws Exception {
        int tries = REQUEST_TRIES;
        String last = "the server didn't answer";
        for (int attempt = 1; attempt <= tries; attempt++) {
            Request q = new Request.Builder().url(url)
                    .header("Authorization", "Bearer " + bearer)
                    .header("Range", "bytes=" + start + "-" + end).build();
            try (Response resp = HTTP.newCall(q).execute()) {
                if (resp.code() == 404 || resp.code() == 410) {
                    throw new IllegalStateException("the file expired or is missing on the server");
                }
                ResponseBody body = resp.body();
                if (resp.code() == 206 && body != null) {
                    byte[] got = readExactly(body.byteStream(), (int) (end - start + 1));
                    if (got != null) return got;
                    last = "the download broke off";
                } else {
                    last = "the server answered " + resp.code();
                }
            } catch (IllegalStateException e) {
                throw e; // expired/gone: retrying can't help
            } catch (Exception e) {
                last = "the server didn't answer";
            }
            Thread.sleep(1000L << attempt); // 2s,4s,8s,16s backoff
        }
        throw new IllegalStateException(last);
    }

    /** null unless the stream yields EXACTLY n bytes (short OR over-long both
     *  mean the body is not what this message described). */
    private static byte[] readExactly(InputStream in, int n) throws Exception {
        byte[] out = new byte[n];
        int got = 0;
        while (got < n) {
            int r = in.read(out, got, n - got);
            if (r < 0) return null;
            got += r;
        }
        if (in.read() != -1) return null;
        return out;
    }

    /** Download → decrypt here, sealed piece by piece, writing each verified
     *  piece as it is opened. Returns the file name actually saved
     *  (collision-suffixed below Android 10). On any failure the output is
     *  closed and the entry removed, and a user-facing message is thrown.
     *  A "saveProgress" event follows each fetched range. */
    private String download(String server, String bearer, String id,
                            byte[] key, byte[] baseNonce, long chunk, long size, String name) throws Exception {
        long pieces = Math.max(1, (size + chunk - 1) / chunk);
        long sealedTotal = size + pieces * TAG;
        String url = server + "/v2/attachments/" + id;
        Target t = Target.open(getContext(), name);
        try {
            // ~BYTES_PER_REQUEST per authenticated GET.
            long pieceSealed = chunk + TAG;
            long groupPieces = Math.max(1, BYTES_PER_REQUEST / pieceSealed);
            long written = 0; // PLAINTEXT bytes across the whole file
            for (long p0 = 0; p0 < pieces; p0 += groupPieces) {
                long pEnd = p0 + Math.min(groupPieces, pieces - p0);
                long s0 = p0 * pieceSealed;
                long s1 = Math.min(pEnd * pieceSealed, sealedTotal) - 1;
                byte[] group = fetchRange(url, bearer, s0, s1);
                int off = 0;
                for (long i = p0; i < pEnd; i++) {
                    int plainN = (int) Math.min(chunk, size - i * chunk);
                    int sealedN = plainN + TAG;
                    if (off + sealedN > group.length) throw new IllegalStateException("the download broke off");
                    t.out.write(openPiece(key, baseNonce, (int) i, i == pieces - 1, group, off, sealedN));
                    written += plainN;
                    off += sealedN;
                }
                JSObject ev = new JSObject();
                ev.put("id", id); ev.put("done", written); ev.put("total", size);
                notifyListeners("saveProgress", ev);
            }
            t.out.close();
            t.finish(getContext(), true);
            return t.shownName;
        } catch (Throwable th) {
            try { t.out.close(); } catch (Exception ignored) {}
            t.finish(getContext(), false); // nothing truncated survives a failure
            throw th;
        }
    }

    /** Output target: published only on a successful finish, removed on
     *  failure. */
    private static final class Target {
        final OutputStream out;
        final Uri uri;       // API 29+
        final File file;     // below API 29
        final String shownName;
        private Target(OutputStream o, Uri u, File f, String n) {
            out = o; uri = u; file = f; shownName = n;
        }

        static Target open(Context ctx, String name) throws Exception {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver r = ctx.getContentResolver();
                Uri uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new IllegalStateException("can't save to Downloads");
                OutputStream os = r.openOutputStream(uri, "w");
                if (os == null) throw new IllegalStateException("can't save to Downloads");
                return new Target(os, uri, null, name);
            }
            // Below Android 10: the app's own Downloads directory, with a
            // numbered name on collision.
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null || (!dir.exists() && !dir.mkdirs())) {
                throw new IllegalStateException("can't save the file");
            }
            File f = new File(dir, name);
            for (int n = 2; f.exists() && n < 10000; n++) f = new File(dir, n + " " + name);
            return new Target(new FileOutputStream(f), null, f, f.getName());
        }

        /** commit=true only after a FULL verified download. */
        void finish(Context ctx, boolean commit) {
            if (uri != null) {
                if (commit) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Downloads.IS_PENDING, 0);
                    ctx.getContentResolver().update(uri, done, null, null);
                } else {
                    ctx.getContentResolver().delete(uri, null, null);
                }
            } else if (!commit && file != null) {
                file.delete();
            }
        }
    }

    /** File NAME safety: strip control/invisible characters, replace path
     *  separators and other cross-platform-illegal characters (':' is illegal
     *  on Windows), trim dot/space edges, and bound the length in chars and
     *  UTF-8 BYTES. Preserves Unicode and a bounded extension. */
    private static final int NAME_BYTES = 200;
    private static final int NAME_CHARS = 120;
    private static final int MAX_EXT = 16;

    static String safeName(String raw) {
        String name = raw.replaceAll("[\\u0000-\\u001f\\u007f-\\u009f\\u00ad\\u034f\\u061c\\u115f\\u1160\\u17b4\\u17b5\\u180e\\u200b\\u200e\\u200f\\u2028-\\u202e\\u2060-\\u2064\\u2066-\\u2069\\u2800\\u3164\\ufeff\\uffa0]", "")
                .replaceAll("[\\\\/:*?\"<>|]", "_") // also ':' (Windows)
                .replaceAll("^[.\\s]+", "")
                .trim();
        int dot = name.lastIndexOf('.');
        String ext = (dot > 0 && name.length() - dot <= MAX_EXT) ? name.substring(dot) : "";
        String stem = ext.isEmpty() ? name : name.substring(0, dot);
        int room = NAME_BYTES - ext.getBytes(StandardCharsets.UTF_8).length;
        stem = cut(stem, NAME_CHARS - ext.length(), room);
        stem = (stem + ext).replaceAll("[.\\s]+$", ""); // no trailing dot/space (Windows)
        return stem.isEmpty() ? "file" : stem;
    }

    /** Longest prefix of whole code points within both the char and UTF-8
     *  byte budgets. */
    static String cut(String s, int maxChars, int maxBytes) {
        StringBuilder out = new StringBuilder();
        int chars = 0, bytes = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);        // a surrogate pair counts as one code point
            int n = Character.charCount(cp);
            int b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            chars += n;
            if (chars > maxChars) break;
            bytes += b;
            if (bytes > maxBytes) break;
            out.appendCodePoint(cp);
            i += n;
        }
        return out.toString();
    }
}
