package net.dorteren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

/**
 * Re-arms the background listener after a reboot or an app update, IF the user
 * had it enabled (AlertService.loadConfig != null). Never starts it otherwise.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        String what = intent.getAction();
        // Only these two broadcasts lead to any work; every other action returns here.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(what)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(what)) return;
        String why = Intent.ACTION_BOOT_COMPLETED.equals(what) ? "a restart" : "an update";

        // Next only: prove Android started the app in this process.
        CoreProof.broadcastArrived(c, why);
        try {
            // A failure while reading the config or starting the listener must not stop the update
            // job from being scheduled or the update from being announced.
            try {
                if (AlertService.loadConfig(c) != null) {
                    AlertService.start(c);
                }
            } catch (RuntimeException ignored) {}

            UpdateJob.scheduleSafely(c);

            // A new version was just installed: clean up after it and tell the user.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(what)) {
                AutoUpdate.cleanUp(c);
                announceUpdate(c);
            }
        } finally {
            // In finally, so the boot note gets its second half even when the work above throws.
            CoreProof.onBroadcast(c, why);
        }
    }

    /**
     * Notifies the user once about an update that left a pending version behind.
     */
    private static void announceUpdate(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("tt_update", Context.MODE_PRIVATE);
        String version = prefs.getString("pending_version", null);
        if (version == null) return;
        // Removed before the notification checks, so a version is announced at most once, and
        // never later if notifications are off right now.
        prefs.edit().remove("pending_version").apply();

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || !nm.areNotificationsEnabled()) return;

        nm.createNotificationChannel(new NotificationChannel(
                CH_UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT));

        // Request code 7 matches the notification id below. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        PendingIntent open = PendingIntent.getActivity(c, 7,
                new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(c, CH_UPDATES)
                .setSmallIcon(R.drawable.ic_stat_tt).setColor(IconPlugin.accentColor(c))
                .setSilent(true)
                .setContentTitle("DoubleBit updated to v" + version)
                .setContentText("Tap to open")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The system can still refuse to post. That refusal is dropped rather than crashing the
        // receiver.
        try { nm.notify(7, n); } catch (SecurityException ignored) {}
    }

    static final String CH_UPDATES = "updates";
}
