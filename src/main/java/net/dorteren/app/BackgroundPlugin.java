/*
 * Capacitor plugin "Background" that switches background alerts on and off. enable stores the
 * page's config as UTF-8 JSON bytes under AlertService.CONFIG_KEY in the "appdata" KeystoreKv
 * store and then starts AlertService. disable removes that entry and then stops the service.
 */
package net.dorteren.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

/**
 * Turns background alerts on and off. The config kept under AlertService.CONFIG_KEY is what
 * AlertService connects with, what BootReceiver re-arms on, and what MainActivity clears alerts
 * for.
 */
@CapacitorPlugin(name = "Background")
public class BackgroundPlugin extends Plugin {

    @PluginMethod
    public void enable(PluginCall call) {
        JSObject config = call.getObject("config");
        // A missing config rejects with code "bad_args", and nothing is stored or started.
        if (config == null) {
            call.reject("config is required", "bad_args");
            return;
        }
        try {
            KeystoreKv.of(getContext(), "appdata")
                    .put(AlertService.CONFIG_KEY, config.toString().getBytes(StandardCharsets.UTF_8));
            // The config is written before the start, so a start that throws still leaves the
            // config stored, even though the call rejects.
            AlertService.start(getContext());
            call.resolve();
        } catch (Exception e) {
            // Any failure, whether in storage or in starting the service, rejects with its message
            // and no error code.
            call.reject("couldn't turn on background alerts: " + e.getMessage());
        }
    }

    @PluginMethod
    public void disable(PluginCall call) {
        try {
            KeystoreKv.of(getContext(), "appdata").remove(AlertService.CONFIG_KEY);
            // Stopping a service that isn't running is harmless on Android, so disable succeeds
            // whether or not alerts were on.
            getContext().stopService(new Intent(getContext(), AlertService.class));
            call.resolve();
        } catch (Exception e) {
            call.reject("couldn't turn off background alerts: " + e.getMessage());
        }
    }
}
