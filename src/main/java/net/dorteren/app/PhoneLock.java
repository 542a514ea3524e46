/*
 * Asks the user to confirm an action and reports the outcome through Result. With a secure screen
 * lock it shows a biometric prompt that also accepts the phone's PIN, pattern or password. With no
 * lock it shows a plain dialog warning that anyone holding the phone could confirm. Both paths
 * share the asking flag and askedAt, so one question is open at a time, and each outcome clears
 * the flag before calling allowed or refused.
 */
package net.dorteren.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.Plugin;

final class PhoneLock {
  interface Result {
    void allowed();
    /**
     * reasonType is "error", "busy" or "cancelled" in this code.
     */
    void refused(String reason, String reasonType);
  }

  private static volatile boolean asking;
  private static volatile long askedAt;
  /**
   * After 120000 ms, a prompt still marked as asking is taken to be abandoned.
   */
  private static final long STALE_PROMPT_MS = 120_000;

  private PhoneLock() {}

  static void confirm(Plugin plugin, String title, String subtitle, Result done) {
    Context ctx = plugin.getContext();
    KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
    boolean secure = km != null && km.isDeviceSecure();
    if (!secure) {
      askWithoutLock(plugin, title, subtitle, done);
      return;
    }
    // Uses strong biometrics from API 30 and weak biometrics below it, each together with the
    // device credential.
    int auth = (Build.VERSION.SDK_INT >= 30 ? BiometricManager.Authenticators.BIOMETRIC_STRONG : BiometricManager.Authenticators.BIOMETRIC_WEAK)
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    // Refuses when that combination cannot authenticate, or when the activity is not a
    // FragmentActivity, which BiometricPrompt needs.
    if (BiometricManager.from(ctx).canAuthenticate(auth) != BiometricManager.BIOMETRIC_SUCCESS
        || !(plugin.getActivity() instanceof FragmentActivity)) {
      done.refused("the phone's lock check isn't available right now, try again", "error");
      return;
    }
    // A prompt older than STALE_PROMPT_MS is treated as abandoned.
    if (asking && System.currentTimeMillis() - askedAt < STALE_PROMPT_MS) {
      done.refused("already asking", "busy");
      return;
    }
    // The timestamp is set with the flag so the stale check can age it. With a prompt opened at
    // t=0, a call at 60 s is refused as busy, while one at 130 s opens a new prompt.
    asking = true;
    askedAt = System.currentTimeMillis();
    FragmentActivity activity = (FragmentActivity) plugin.getActivity();
    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(auth)
        .build();
    activity.runOnUiThread(() -> {
      try {
        prompt(activity, ctx, info, done);
      } catch (RuntimeException e) {
        // Clearing the flag on failure keeps later calls from being refused as busy for two
        // minutes.
        asking = false;
        done.refused("the phone's lock check isn't available right now, try again", "error");
      }
    });
  }

  private static void prompt(FragmentActivity activity, Context ctx, BiometricPrompt.PromptInfo info, Result done) {
    // Callbacks run on the main-thread executor. onAuthenticationFailed is not overridden, so a
    // rejected biometric attempt leaves the sheet open and only success or an error reports back.
    BiometricPrompt sheet = new BiometricPrompt(activity, ContextCompat.getMainExecutor(ctx),
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            asking = false;
            done.allowed();
          }

          @Override
          public void onAuthenticationError(int code, CharSequence msg) {
            asking = false;
            // A user cancel, a system cancel and the negative button are all reported as
            // "cancelled"; any other code passes on the system message as an error.
            boolean cancelled = code == BiometricPrompt.ERROR_USER_CANCELED
                || code == BiometricPrompt.ERROR_CANCELED
                || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON;
            done.refused(cancelled ? "cancelled" : String.valueOf(msg), cancelled ? "cancelled" : "error");
          }
        });
    sheet.authenticate(info);
  }

  private static void askWithoutLock(Plugin plugin, String title, String subtitle, Result done) {
    Activity activity = plugin.getActivity();
    if (activity == null) {
      done.refused("the app isn't on screen", "error");
      return;
    }
    if (asking && System.currentTimeMillis() - askedAt < STALE_PROMPT_MS) {
      done.refused("already asking", "busy");
      return;
    }
    asking = true;
    askedAt = System.currentTimeMillis();
    activity.runOnUiThread(() -> {
      // The one-element array lets the button lambdas record that an answer was given.
      boolean[] answered = {false};
      // The activity may have begun finishing before this runs on the UI thread.
      if (activity.isFinishing()) {
        asking = false;
        done.refused("the app isn't on screen", "error");
        return;
      }
      AlertDialog.Builder b = new AlertDialog.Builder(activity)
          .setTitle(title)
          .setMessage(subtitle + ".\n\nThis phone has no screen lock: anyone holding it can do this.")
          .setPositiveButton("Continue", (dialog, which) -> {
            answered[0] = true;
            asking = false;
            done.allowed();
          })
          .setNegativeButton("Cancel", (dialog, which) -> {
            answered[0] = true;
            asking = false;
            done.refused("cancelled", "cancelled");
          })
          .setOnDismissListener(dialog -> {
            asking = false;
            if (!answered[0]) done.refused("cancelled", "cancelled");
          });
      try {
        b.show();
      } catch (RuntimeException e) {
        asking = false;
        done.refused("the app isn't on screen", "error");
      }
    });
  }
}
