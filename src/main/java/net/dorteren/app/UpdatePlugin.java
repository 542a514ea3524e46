/*
 * Relays page calls to AutoUpdate and sends its results back as "progress" and "result" events. On
 * load it tidies leftover update state, registers the periodic check, and points UpdateReceiver's
 * static listener at this instance, so install statuses reach the page. status, download, install
 * and installWithSystem are queued on one single-thread executor, so they run one at a time in the
 * order they arrive. configure, hold and openInstallSettings run directly on the calling thread.
 * download checks every page field through UpdateRules before queuing any work.
 */
package net.dorteren.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dorteren.update.UpdateRules;

/**
 * Capacitor bridge for the auto-updater. The work lives in 'AutoUpdate';
 * this class relays calls from the page and reports progress and install
 * results back to it.
 */
@CapacitorPlugin(name = "Update")
public class UpdatePlugin extends Plugin {

    /** Download progress is throttled to one event per interval. */
    private static final long PROGRESS_EVERY_MS = 250;

    /** All blocking work happens off the main thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    @Override
    public void load() {
        // Runs on every plugin load, before the periodic check is registered; scheduleSafely
        // swallows runtime errors, so a scheduling failure never stops the listener below from
        // being set.
        AutoUpdate.cleanUp(getContext());
        UpdateJob.scheduleSafely(getContext());

        // Relay install results to the page.
        UpdateReceiver.listener = (status, detail) -> {
            JSObject payload = new JSObject();
            payload.put("status", status);
            payload.put("message", detail);
            // The listener is static, so a later load replaces it and only the most recent
            // instance receives statuses; detail is never null here because report() in
            // UpdateReceiver substitutes an empty string.
            notifyListeners("result", payload);
        };
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // A null origin means UpdateRules refused the server string; the call then rejects with
        // bad_args and the stored server is left unchanged.
        String origin = UpdateRules.origin(call.getString("server", ""));
        if (origin == null) {
            call.reject("updates need an https server", "bad_args");
            return;
        }
        AutoUpdate.setServer(getContext(), origin);
        call.resolve();
    }

    @PluginMethod
    public void hold(PluginCall call) {
        // A missing or null "on" counts as false, so the hold is released unless the page passes
        // true explicitly.
        AutoUpdate.hold(getContext(), Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        io.execute(() -> {
            JSObject result = new JSObject();
            result.put("canInstall", getContext().getPackageManager().canRequestPackageInstalls());
            result.put("silent", Build.VERSION.SDK_INT >= Build.VERSION_CODES.S);
            // The "ready" key is left out entirely when peekReady returns null, so the page sees
            // it as absent rather than null.
            String ready = AutoUpdate.peekReady(getContext());
            if (ready != null) {
                result.put("ready", ready);
            }
            call.resolve(result);
        });
    }

    /** Open the unknown-sources screen for this one package. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        getActivity().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void download(PluginCall call) {
        // Every field from the page is validated by UpdateRules.
        String server = UpdateRules.origin(call.getString("server", ""));
        // A missing size becomes -1 and missing strings become empty, and UpdateRules decides
        // whether they pass; if either result is null, the call rejects before anything is queued.
        UpdateRules.Offer offer = UpdateRules.offer(
                call.getString("version", ""),
                call.getData().optLong("size", -1),
                call.getString("sha256", ""),
                call.getString("path", ""));
        if (server == null || offer == null) {
            call.reject("bad update details", "bad_args");
            return;
        }
        io.execute(() -> {
            // This is a one-element array so the progress lambda can update the last send time,
            // since a lambda can only capture effectively final locals.
            final long[] lastAt = {0};
            try {
                String version = AutoUpdate.download(getContext(), server, offer, (rec, total) -> {
                    long now = System.currentTimeMillis();
                    // The start value of 0 lets the first callback through. Example: after an
                    // event at 1000 ms, a callback at 1100 ms with 5000 of 10000 bytes is dropped;
                    // one at 1260 ms is sent. The final callback with rec == total is always sent,
                    // even 10 ms after the previous event.
                    if (now - lastAt[0] < PROGRESS_EVERY_MS && rec < total) {
                        return;
                    }
                    lastAt[0] = now;
                    JSObject p = new JSObject();
                    p.put("received", rec);
                    p.put("total", total);
                    notifyListeners("progress", p);
                });
                JSObject result = new JSObject();
                result.put("version", version);
                call.resolve(result);
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // failing.
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        io.execute(() -> {
            try {
                AutoUpdate.installNow(getContext());
                call.resolve();
            } catch (Exception e) {
                call.reject(String.valueOf(e.getMessage()), "failed");
            }
        });
    }

    /**
     * Hand the downloaded update to the system installer.
     */
    @PluginMethod
    public void installWithSystem(PluginCall call) {
        io.execute(() -> {
            // Because this check runs on the shared executor, it waits for any queued download to
            // finish before testing for a ready update.
            if (AutoUpdate.ready(getContext()) == null) {
                call.reject("download the update first", "not_ready");
                return;
            }
            try {
                getActivity().startActivity(AutoUpdate.systemInstallIntent(getContext()));
                call.resolve();
            } catch (Exception e) {
                call.reject("couldn't open the installer: " + e.getMessage(), "failed");
            }
        });
    }
}
