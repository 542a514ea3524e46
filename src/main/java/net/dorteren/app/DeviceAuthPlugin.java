/*
 * Offers the web layer two calls: status reports whether strong biometrics are enrolled and
 * whether the phone has a screen lock, and authenticate shows the system biometric prompt. The
 * deviceCredential flag picks one authenticator set, strong biometrics alone or any biometric plus
 * the screen lock. That set is used both for the availability check and for the prompt itself. No
 * state is kept between calls.
 */
package net.dorteren.app;

import android.app.KeyguardManager;
import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Local biometric check, with the phone's screen lock (PIN/pattern/password)
 * as an alternative when the caller asks for it.
 */
@CapacitorPlugin(name = "DeviceAuth")
public class DeviceAuthPlugin extends Plugin {

  // Class-3 (strong) biometrics only.
  private static final int BIOMETRIC = BiometricManager.Authenticators.BIOMETRIC_STRONG;
  // Any biometric class, or the device PIN/pattern/password.
  private static final int BIOMETRIC_OR_LOCK =
    BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  @PluginMethod
  public void status(PluginCall call) {
    BiometricManager bm = BiometricManager.from(getContext());
    KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
    JSObject r = new JSObject();
    // Only the strong set is checked here, so a phone with only weak biometrics reports false even
    // though authenticate with deviceCredential may still succeed.
    r.put("biometric", bm.canAuthenticate(BIOMETRIC) == BiometricManager.BIOMETRIC_SUCCESS);
    // Whether the phone has any screen lock set up (PIN/pattern/password).
    r.put("deviceSecure", km != null && km.isDeviceSecure());
    call.resolve(r);
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    // "deviceCredential" lets the screen lock stand in for biometrics.
    boolean allowLock = Boolean.TRUE.equals(call.getBoolean("deviceCredential", false));
    int allowed = allowLock ? BIOMETRIC_OR_LOCK : BIOMETRIC;
    BiometricManager bm = BiometricManager.from(getContext());
    // Checking before prompting turns setup problems into rejections: "unavailable" only when the
    // lock was allowed and none is set, otherwise "error" (for example, no strong biometric
    // enrolled while deviceCredential is false).
    if (bm.canAuthenticate(allowed) != BiometricManager.BIOMETRIC_SUCCESS) {
      KeyguardManager km = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
      boolean noLock = km == null || !km.isDeviceSecure();
      if (allowLock && noLock) {
        call.reject("this phone has no screen lock", "unavailable");
      } else {
        call.reject("the phone's lock check isn't available right now, try again", "error");
      }
      return;
    }

    BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
      .setTitle(call.getString("title", "DoubleBit"))
      .setSubtitle(call.getString("subtitle", ""))
      .setAllowedAuthenticators(allowed);
    // A negative button is only allowed when the device credential isn't.
    if (!allowLock) {
      // Tapping this button ends the prompt with ERROR_NEGATIVE_BUTTON, which is rejected as
      // "cancelled".
      info.setNegativeButtonText(call.getString("cancelLabel", "Use PIN"));
    }

    FragmentActivity act = getActivity();
    // The prompt is built and shown on the UI thread, and its callbacks run on the main executor.
    act.runOnUiThread(() -> {
      BiometricPrompt prompt = new BiometricPrompt(act, ContextCompat.getMainExecutor(getContext()),
        new BiometricPrompt.AuthenticationCallback() {
          @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
          }
          // Failed matches are not overridden, so the prompt stays open and the call stays pending
          // until a success or an error ends it.
          @Override public void onAuthenticationError(int code, CharSequence msg) {
            boolean cancelled = code == BiometricPrompt.ERROR_USER_CANCELED
              || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
              || code == BiometricPrompt.ERROR_CANCELED;
            call.reject(String.valueOf(msg), cancelled ? "cancelled" : "error");
          }
        });
      prompt.authenticate(info.build());
    });
  }
}
