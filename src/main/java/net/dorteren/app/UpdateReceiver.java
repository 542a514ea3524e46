/*
 * Handles PackageInstaller status broadcasts that carry ACTION_STATUS and ignores any other
 * action. Each status becomes a short word passed to the listener that UpdatePlugin sets, and
 * statuses are dropped while no listener is set. A pending-user-action status brings up the system
 * confirmation, either directly or through a notification, and reports "confirm". Any other status
 * except success clears the stored pending version, and, unless the user aborted, tells AutoUpdate
 * that the quiet install failed.
 */
package net.dorteren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Where PackageInstaller reports back.
 */
public class UpdateReceiver extends BroadcastReceiver {

    static final String ACTION_STATUS = "net.dorteren.app.UPDATE_STATUS";
    /**
     * This value is both the notification id and the PendingIntent request code, so a new
     * confirmation replaces any earlier notice and its intent.
     */
    private static final int CONFIRM_NOTIFICATION_ID = 8;

    /** Set by 'UpdatePlugin'; receives install status updates. */
    interface Listener {
        void onStatus(String status, String message);
    }
    /**
     * Null until UpdatePlugin loads; report() drops statuses while it is null.
     */
    static volatile Listener listener;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!ACTION_STATUS.equals(intent.getAction())) {
            return;
        }
        // A broadcast without EXTRA_STATUS defaults to STATUS_FAILURE and is therefore handled and
        // reported as "failed".
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system needs a confirmation: show it directly while the app is
            // in the foreground, otherwise through a notification.
            Intent dialog = confirmIntent(intent);
            // Without a confirmation intent nothing is shown, but "confirm" is still reported.
            if (dialog != null) {
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (AlertService.appInForeground) {
                    ctx.startActivity(dialog);
                } else {
                    askWithNotification(ctx, dialog);
                }
            }
            // Not terminal; the final status arrives later.
            report("confirm", null);
            return;
        }

        if (status != PackageInstaller.STATUS_SUCCESS) {
            // The pending version is cleared on any failure; a user abort is not
            // recorded as an install failure.
            SharedPreferences p =
                    ctx.getSharedPreferences("tt_update", Context.MODE_PRIVATE);
            // The version is read before it is removed so it can be handed to quietInstallFailed.
            String version = p.getString("pending_version", null);
            p.edit().remove("pending_version").apply();
            if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                // The last argument is true only when the app is in the foreground and a listener
                // is registered.
                AutoUpdate.quietInstallFailed(ctx, version,
                        AlertService.appInForeground && listener != null);
            }
        }
        // This maps STATUS_SUCCESS to "success" and STATUS_FAILURE_ABORTED to "cancelled"; every
        // other code, including a missing one, becomes "failed".
        report(status == PackageInstaller.STATUS_SUCCESS ? "success"
                : status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled"
                : "failed", message);
    }

    private static void askWithNotification(Context ctx, Intent dialog) {
        NotificationManager nm =
                ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // This is called on every request; creating a channel whose id already exists keeps the
        // user's settings for it.
        nm.createNotificationChannel(new NotificationChannel("updates",
                "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        PendingIntent tap = PendingIntent.getActivity(ctx, CONFIRM_NOTIFICATION_ID,
                dialog, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notice = new NotificationCompat.Builder(ctx, "updates")
                .setSmallIcon(R.drawable.ic_stat_tt)
                .setColor(IconPlugin.accentColor(ctx))
                .setContentTitle("DoubleBit update ready")
                .setContentText("Tap to finish updating")
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build();
        try { nm.notify(CONFIRM_NOTIFICATION_ID, notice); }
        catch (SecurityException ignored) {}  // POST_NOTIFICATIONS denied.
    }

    private static Intent confirmIntent(Intent result) {
        // On API 33 and up, the typed getParcelableExtra overload is used; older releases only
        // offer the untyped, deprecated form.
        @SuppressWarnings("deprecation")
        Intent dialog = Build.VERSION.SDK_INT >= 33
                ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                : result.getParcelableExtra(Intent.EXTRA_INTENT);
        return dialog;
    }

    private static void report(String status, String message) {
        // Copying the volatile field to a local means the null check and the call both use the
        // same listener, even if it is replaced in between.
        Listener l = listener;
        if (l != null) {
            l.onStatus(status, message != null ? message : "");
        }
    }
}
