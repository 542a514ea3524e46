/*
 * Captures a photo with the system camera and returns it as a base64 JPEG, shrunk and with its
 * EXIF orientation baked into the pixels. take checks the camera permission and asks for it when
 * needed, then launch creates a temp file under cache/shared, exposes it through FileProvider and
 * starts the camera app. onPhoto takes that file from the shared pending field, and a
 * single-thread executor runs shrink, encodes the result and resolves the call. The capture file
 * is deleted on every exit path, and sweep at load and before each launch removes any leftover
 * "camera-" files.
 */
package net.dorteren.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Take a new photo with the system camera and return it, shrunk and
 * re-encoded, as a single base64 "data" string.
 *
 * The camera writes into the app's own cache, which is swept before each
 * launch.
 */
@CapacitorPlugin(name = "Camera", permissions = {
    @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera")
})
public class CameraPlugin extends Plugin {
    // Only files whose names start with this prefix are swept, so other files in the folder are
    // left alone.
    private static final String PREFIX = "camera-";

    // Cap in pixels on the longest edge of the returned image.
    private static final int MAX_SIDE = 2560;
    private static final int JPEG_QUALITY = 85;

    // Decoding and re-encoding a full-resolution photo is slow and memory
    // hungry, so it runs off the calling thread and resolves later.
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // The file the camera writes the current capture into.
    private File pending;

    // Temp files are both created and swept in this one folder.
    private File dir() {
        return new File(getContext().getCacheDir(), "shared");
    }

    @Override
    public void load() {
        sweep();
    }

    private void sweep() {
        File[] old = dir().listFiles();
        if (old == null) return;
        // A failed delete is ignored; the next sweep tries again.
        for (File f : old) if (f.getName().startsWith(PREFIX)) f.delete();
    }

    // Falls back to the class name when the message is null, for example "NullPointerException".
    private static String why(Throwable e) {
        String m = e.getMessage();
        return m == null ? e.getClass().getSimpleName() : m;
    }

    @PluginMethod
    public void take(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            // The framework keeps the call and continues in afterPermission once the user has
            // answered.
            requestPermissionForAlias("camera", call, "afterPermission"); return;
        }
        launch(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.reject("allow camera access for DoubleBit in Android settings", "denied"); return;
        }
        launch(call);
    }

    private void launch(PluginCall call) {
        // Any failure here is reported to the caller instead of crashing the app.
        try {
            sweep();
            // Cleared before createTempFile, so the catch block discards only a file made by this
            // attempt.
            pending = null;
            File d = dir();
            // mkdirs failing matters only when the folder still does not exist afterwards.
            if (!d.isDirectory() && !d.mkdirs()) throw new IOException("no space for the photo");
            // createTempFile gives each capture a unique name of the form camera-<random>.jpg.
            pending = File.createTempFile(PREFIX, ".jpg", d);
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", pending);
            /* ClipData as well as the extra, so the URI grant reaches the
               camera app. */
            Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Sets a raw-URI clip with an empty label.
            cam.setClipData(ClipData.newRawUri("", uri));
            startActivityForResult(call, cam, "onPhoto");
        } catch (Exception e) {
            discard(pending);
            pending = null;
            // Name the kind of failure in the message.
            call.reject("couldn't open the camera: " + why(e), "failed");
        }
    }

    @ActivityCallback
    private void onPhoto(PluginCall call, ActivityResult result) {
        // Taking and clearing pending first makes this callback the only owner of the file.
        File file = pending;
        pending = null;
        // With no call to answer, the capture is only deleted.
        if (call == null) { discard(file); return; }
        // A zero-length file means the camera returned without writing, which is treated the same
        // as a cancel.
        if (result.getResultCode() != Activity.RESULT_OK || file == null || file.length() == 0) {
            discard(file);
            call.reject("cancelled", "cancelled");
            return;
        }
        // A single worker thread means photos are decoded one after another, never two at once.
        io.execute(() -> {
            try {
                byte[] bytes = shrink(file);
                JSObject out = new JSObject();
                out.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                call.resolve(out);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is caught before Throwable so it gets its own advice about
                // camera resolution.
                call.reject("that photo is too big for this phone's memory; try a lower camera resolution", "failed");
            } catch (Throwable e) {
                call.reject("couldn't read the photo: " + why(e), "failed");
            } finally {
                // Runs on success and on failure, so the capture never outlives this job.
                discard(file);
            }
        });
    }

    private static void discard(File f) {
        if (f != null) f.delete();
    }

    /** The capture at a sane size, re-encoded so no EXIF (GPS included)
     * rides along. */
    private static byte[] shrink(File photo) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new IOException("not a picture");

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        // inSampleSize doubles only while the halved size still reaches MAX_SIDE, so sampling
        // never drops below it. For example, 8000 wide gives 2 (4000 wide), while 4000 wide stays
        // at 1.
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        while (largest / (opts.inSampleSize * 2) >= MAX_SIDE) opts.inSampleSize *= 2;
        Bitmap sampled = BitmapFactory.decodeFile(photo.getPath(), opts);
        if (sampled == null) throw new IOException("not a picture");

        // fit is never above 1, so small photos are not enlarged. A 4000-pixel side gives
        // 2560/4000 = 0.64, which yields 2560.
        float fit = Math.min(1f, (float)MAX_SIDE / Math.max(sampled.getWidth(), sampled.getHeight()));
        Matrix m = orientation(photo);
        // postScale comes after the orientation, so the image is rotated or flipped first and then
        // scaled.
        m.postScale(fit, fit);
        Bitmap out = null;
        try {
            // Passing true filters while scaling; when the matrix is the identity and the crop is
            // whole, createBitmap can return sampled itself.
            out = Bitmap.createBitmap(sampled, 0, 0, sampled.getWidth(), sampled.getHeight(), m, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            if (!out.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos))
                throw new IOException("couldn't save the photo");
            return bos.toByteArray();
        } finally {
            // Skips recycling out when it is sampled, which the next line recycles anyway.
            if (out != null && out != sampled) out.recycle();
            sampled.recycle();
        }
    }

    /** The EXIF orientation as a matrix, baked into the pixels, so the
     * re-encode comes out level without its metadata. */
    private static Matrix orientation(File photo) {
        Matrix m = new Matrix();
        int tag;
        try {
            tag = new ExifInterface(photo.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // If EXIF cannot be read, the identity matrix is returned and the pixels stay as
            // decoded.
            return m;
        }
        // ORIENTATION_NORMAL and any unlisted value leave the matrix as the identity.
        switch (tag) {
            case ExifInterface.ORIENTATION_ROTATE_90:        m.postRotate(90); break;
            case ExifInterface.ORIENTATION_ROTATE_180:       m.postRotate(180); break;
            case ExifInterface.ORIENTATION_ROTATE_270:       m.postRotate(270); break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:  m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:    m.postScale(1, -1); break;
            // Transpose is a 90-degree rotation followed by a horizontal mirror; transverse uses
            // 270 degrees with the same mirror.
            case ExifInterface.ORIENTATION_TRANSPOSE:        m.postRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_TRANSVERSE:       m.postRotate(270); m.postScale(-1, 1); break;
        }
        return m;
    }
}
