package net.dorteren.app;

import android.app.Activity;
import android.content.Context;

/**
 * The M0 milestone test: shows that the Rust core runs inside the app's own
 * process, on this device, and how fast. It only runs in the .next install.
 */
final class CoreProof {
    private CoreProof() {}

    /** The test runs only in the .next install. */
    static boolean enabled(Context context) {
        return context.getPackageName().endsWith(".next");
    }

    private static final String BOOT_NOTE = "core-boot.txt";   // what last started this app
    private static final String CRASH_NOTE = "last-crash.txt"; // what did it before crashing

    private static String now() {
        return java.text.DateFormat.getDateTimeInstance().format(new java.util.Date());
    }

    /**
     * add false replaces the file; true appends to it.
     */
    private static void write(Context c, String name, String text, boolean add) {
        try (java.io.FileOutputStream f = new java.io.FileOutputStream(
                new java.io.File(c.getFilesDir(), name), add)) {
            f.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
            // Must not be able to cause the very thing it is here to record.
        }
    }

    private static String read(Context c, String name) {
        try {
            java.io.File f = new java.io.File(c.getFilesDir(), name);
            if (f.exists())
                return new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        return null;
    }

    private static boolean recorderInstalled;

    /**
     * Records an uncaught exception anywhere in this process to a file, with
     * the time and thread, then hands it on to the previous handler.
     */
    static synchronized void installCrashRecorder(Context context) {
        // Installed at most once per process, so the handler never chains to itself.
        if (!enabled(context) || recorderInstalled) return;
        recorderInstalled = true;
        Context app = context.getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            java.io.StringWriter sw = new java.io.StringWriter();
            error.printStackTrace(new java.io.PrintWriter(sw));
            write(app, CRASH_NOTE, now() + " on thread " + thread.getName() + "\n" + sw, false);
            // Handing the error on keeps the platform's normal crash handling after the note is
            // written.
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    /**
     * Called first from the boot receiver, so the note is written before
     * anything else there can fail.
     */
    static void broadcastArrived(Context context, String why) {
        if (!enabled(context)) return;
        installCrashRecorder(context);
        // Overwrites the file, so the note only ever describes the latest background start.
        write(context, BOOT_NOTE, "Android started the app after " + why + " at " + now(), false);
    }

    /**
     * After the receiver's work has run, appends whether the core loads.
     */
    static void onBroadcast(Context context, String why) {
        if (!enabled(context)) return;
        String core;
        try {
            core = CoreNative.load()
                    ? "; Rust core loaded: " + CoreNative.version()
                    : "; Rust core NOT loaded";
        } catch (Throwable t) {
            core = "; Rust core failed: " + t;
        }
        // Appended to the text broadcastArrived wrote, completing the note for that same start.
        write(context, BOOT_NOTE, core, true);
    }

    private static boolean shownThisProcess;

    /** Runs once per process (not per resume). */
    static void onAppStart(Activity activity) {
        if (!enabled(activity) || shownThisProcess) return;
        // Set before the work starts, so a second call in this process returns early.
        shownThisProcess = true;
        /* Runs on its own thread with a larger stack for the native proof. */
        Runnable work = () -> {
            // Timed from before the library load, so the total includes loading the core.
            long t0 = System.nanoTime();
            String result;
            try {
                if (CoreNative.load()) {
                    String version = CoreNative.version();
                    String proof = CoreNative.proof(2000);
                    result = version + "\n\n" + proof + "\n(" + (System.nanoTime() - t0) / 1_000_000 + " ms in total)";
                } else {
                    result = "the Rust core is missing from this build";
                }
            } catch (Throwable t) {
                result = "FAILED: " + t;
            }

            /* What the last background start left behind, and any recorded
               crash. */
            String boot = read(activity, BOOT_NOTE);
            String crash = read(activity, CRASH_NOTE);
            // Deleted once read, so each recorded crash is shown only once.
            if (crash != null) new java.io.File(activity.getFilesDir(), CRASH_NOTE).delete();
            String full = result
                    + "\n\nBackground start: " + (boot == null
                            ? "Android has not started the app on its own yet (restart the phone to test it)"
                            : boot)
                    + (crash == null ? "" : "\n\nLast crash: " + crash);

            /* Cap the visible part so the dialog stays on screen. Copy and
               Share still take the full text. */
            String shown = full;
            if (shown.length() > 6000) {
                shown = shown.substring(0, 6000) + "\n… (Copy or Share for all of it)";
            }

            final String shownText = shown;
            activity.runOnUiThread(() -> {
                // The work can finish after the activity has gone, and building a dialog on it
                // then would fail.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new android.app.AlertDialog.Builder(activity)
                        .setTitle("Rust core (M0 test)")
                        .setMessage(shownText)
                        .setPositiveButton("OK", null)
                        .setNeutralButton("Copy", (d, w) -> copy(activity, full))
                        .setNegativeButton("Share", (d, w) -> share(activity, full))
                        .show();
            });
        };
        // Asks for an 8 MiB (8,388,608 byte) stack. The VM is free to adjust the requested size.
        Thread t = new Thread(null, work, "core-proof", 8L * 1024 * 1024);
        t.start();
    }

    private static void copy(Activity a, String text) {
        android.content.ClipboardManager cm =
                a.getSystemService(android.content.ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(
                android.content.ClipData.newPlainText("DoubleBit Next test", text));
        // The toast shows even when no clipboard service was found.
        android.widget.Toast.makeText(a, "Copied", android.widget.Toast.LENGTH_SHORT).show();
    }

    private static void share(Activity a, String text) {
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(android.content.Intent.EXTRA_SUBJECT, "DoubleBit Next test result")
                .putExtra(android.content.Intent.EXTRA_TEXT, text);
        a.startActivity(android.content.Intent.createChooser(send, "Send the test result"));
    }
}
