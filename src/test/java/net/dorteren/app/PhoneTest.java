/*
 * Robolectric tests for the plugins that run without a server or core: accent colour and launcher
 * icon, device authentication, QR scanning and its screen, camera capture, link opening and the
 * secure-screen flag. Each test starts a fresh Host. Short calls go through host.call. Flows that
 * open another activity or prompt use host.send, then answer the activity or prompt, then await
 * the call's id. Several tests also check the side effects left on the phone: enabled launcher
 * aliases, window flags, and files removed from the cache.
 */
package net.dorteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import net.dorteren.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** The plugins that need neither server nor core: look, device auth, QR scan, camera, links, secure screen. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
  private Host host;

  @Before
  public void start() {
    host = Host.start(null);
  }

  private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return host.call(plugin, method, options);
  }

  private static String error(JSONObject answer) throws Exception {
    return answer.getJSONObject("error").getString("message");
  }

  /**
   * Reads the enabled state of the component named "net.dorteren.app." plus the given launcher
   * alias name.
   */
  private int alias(String name) {
    return host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(host.app, "net.dorteren.app." + name));
  }

  @Test
  public void setAccentTakesPresetsAndCustomColoursOnly() throws Exception {
    assertTrue(call("AppIcon", "setAccent", new JSONObject().put("accent", "cyan")).getBoolean("success"));
    // A preset name maps to a fixed opaque colour; "cyan" gives 0xFF22D3EE.
    assertEquals(0xFF22D3EE, IconPlugin.accentColor(host.app));
    call("AppIcon", "setAccent", new JSONObject().put("accent", "custom").put("color", "#1A2B3C"));
    // A custom "#1A2B3C" is stored opaque, with 0xFF as alpha: 0xFF1A2B3C.
    assertEquals(0xFF1A2B3C, IconPlugin.accentColor(host.app));
    assertEquals("unknown colour", error(call("AppIcon", "setAccent", new JSONObject().put("accent", "pink"))));
    assertEquals("custom needs a #RRGGBB colour",
        error(call("AppIcon", "setAccent", new JSONObject().put("accent", "custom").put("color", "#12345"))));
    // Both rejected calls leave the last good colour in place.
    assertEquals(0xFF1A2B3C, IconPlugin.accentColor(host.app));
  }

  @Test
  public void thePickedIconIsSwitchedWhenTheUserLeavesButNotForAResult() throws Exception {
    assertEquals("unknown icon variant", error(call("AppIcon", "set", new JSONObject().put("variant", "h007"))));
    call("AppIcon", "set", new JSONObject().put("variant", "h120"));
    // Starting a scan puts the app in a wait for an activity result, which the next assertions
    // rely on.
    host.send("QrScan", "scan", new JSONObject());
    host.until(() -> MainActivity.waitingForResult, "no scan started");
    host.lifecycle("stop");
    // Leaving for the scan screen must not switch the icon yet, so the alias keeps its default
    // state.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, alias("LauncherH120"));
    host.answer(Activity.RESULT_CANCELED, null);
    host.lifecycle("resume");
    host.lifecycle("stop");
    // On the next real leave after resuming, the picked alias is enabled and another alias, Mono,
    // is disabled.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, alias("LauncherH120"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, alias("LauncherMono"));
  }

  @Test
  public void deviceAuthReportsThePhoneAndAnswersThePrompt() throws Exception {
    // Both the secure lock screen and biometrics are faked as available, so status reports true
    // for each.
    shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    ((ShadowBiometricManager) Shadow.extract(host.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    JSONObject status = call("DeviceAuth", "status", new JSONObject()).getJSONObject("data");
    assertTrue(status.getBoolean("biometric"));
    assertTrue(status.getBoolean("deviceSecure"));

    String ok = host.send("DeviceAuth", "authenticate", new JSONObject());
    host.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, "no prompt");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(host.await(ok, 5000).getJSONObject("data").getBoolean("ok"));

    String no = host.send("DeviceAuth", "authenticate", new JSONObject());
    // The idle lets the prompt appear before it is cancelled.
    host.idleFor(100);
    ShadowBiometricPrompt.cancelCurrentSession();
    assertEquals("cancelled", host.await(no, 5000).getJSONObject("error").getString("code"));

    shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
    ((ShadowBiometricManager) Shadow.extract(host.app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
    // With neither biometrics nor a secure lock, asking for device credentials fails with
    // "unavailable" and shows no prompt.
    assertEquals("unavailable", call("DeviceAuth", "authenticate", new JSONObject().put("deviceCredential", true))
        .getJSONObject("error").getString("code"));
  }

  @Test
  public void scanOpensTheScanScreenAndReturnsTheText() throws Exception {
    String id = host.send("QrScan", "scan", new JSONObject());
    // The scanner's "SCAN_RESULT" extra becomes the "text" of the answer.
    Intent screen = host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello"));
    assertEquals(ScanActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("hello", host.await(id, 5000).getJSONObject("data").getString("text"));

    String closed = host.send("QrScan", "scan", new JSONObject());
    host.answer(Activity.RESULT_CANCELED, null);
    // A cancelled scan rejects with the message "scan cancelled".
    assertEquals("scan cancelled", error(host.await(closed, 5000)));
  }

  @Test
  public void theScanScreenIsTintedAndItsCloseButtonCancels() throws Exception {
    call("AppIcon", "setAccent", new JSONObject().put("accent", "amber"));
    ScanActivity screen = Robolectric.buildActivity(ScanActivity.class).setup().get();
    // With the amber accent, the status text colour is expected to be 0xFFFFB000.
    assertEquals(0xFFFFB000, ((TextView) screen.findViewById(R.id.zxing_status_view)).getCurrentTextColor());
    assertTrue(screen.findViewById(R.id.zxing_viewfinder_view) instanceof ScanFrameView);
    ((ImageButton) screen.findViewById(R.id.scan_close)).performClick();
    // The close button finishes the screen with RESULT_CANCELED, which the scan call treats as a
    // cancel.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aLinkCodesKeyIsRememberedAndAnyOtherScanClearsIt() throws Exception {
    String key43 = "A".repeat(42) + "_";
    // A version-1 code with a 22-character field, a 43-character key and a trailing field yields
    // the key in standard Base64: "_" becomes "/" and "=" padding is added.
    assertEquals("A".repeat(42) + "/=", QrScanPlugin.linkKeyOf("tt-link:1:" + "b".repeat(22) + ":" + key43 + ":x"));
    // Version 3, a 21-character field, a 39-character key and a missing last field are each
    // rejected.
    assertNull(QrScanPlugin.linkKeyOf("tt-link:3:" + "b".repeat(22) + ":" + key43 + ":x"));
    assertNull(QrScanPlugin.linkKeyOf("tt-link:1:" + "b".repeat(21) + ":" + key43 + ":x"));
    assertNull(QrScanPlugin.linkKeyOf("tt-link:1:" + "b".repeat(22) + ":" + "A".repeat(39) + ":x"));
    assertNull(QrScanPlugin.linkKeyOf("tt-link:1:" + "b".repeat(22) + ":" + key43));

    host.send("QrScan", "scan", new JSONObject());
    // A version-2 code is also kept, since the key shows up below.
    host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "tt-link:2:" + "b".repeat(22) + ":" + key43 + ":x"));
    host.until(() -> QrScanPlugin.recentLinkKey() != null, "the key wasn't kept");
    host.send("QrScan", "scan", new JSONObject());
    // A scan of anything else clears the kept key.
    host.answer(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://example.org"));
    host.until(() -> QrScanPlugin.recentLinkKey() == null, "another scan left the key");
  }

  @Test
  public void cameraTakeReturnsAnUprightShrunkJpegAndRemovesTheCapture() throws Exception {
    String id = host.send("Camera", "take", new JSONObject());
    host.permission(Manifest.permission.CAMERA, true);
    host.until(() -> shadowOf(host.activity).peekNextStartedActivityForResult() != null, "no camera");
    Uri output = shadowOf(host.activity).peekNextStartedActivityForResult().intent.getClipData().getItemAt(0).getUri();
    File photo = File.createTempFile("photo", ".jpg");
    try (FileOutputStream out = new FileOutputStream(photo)) {
      // The photo is 3000 by 1000 and tagged rotate-90 in EXIF, so an upright result must be tall
      // rather than wide.
      Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(photo.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    try (OutputStream out = host.app.getContentResolver().openOutputStream(output)) {
      out.write(Files.readAllBytes(photo.toPath()));
    }
    Intent asked = host.answer(Activity.RESULT_OK, null);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
    byte[] jpeg = Base64.decode(host.await(id, 20_000).getJSONObject("data").getString("data"), Base64.DEFAULT);
    Bitmap shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // The upright image's long side comes out at 2560 pixels, smaller than the original 3000.
    assertEquals(2560, shown.getHeight());
    assertTrue(shown.getWidth() < shown.getHeight());
    // The capture written to the output Uri must be deleted once the JPEG is returned.
    assertThrows(FileNotFoundException.class, () -> host.app.getContentResolver().openInputStream(output));

    shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA);
    String denied = host.send("Camera", "take", new JSONObject());
    host.permission(Manifest.permission.CAMERA, false);
    // A refused camera permission rejects with "denied" before any camera opens.
    assertEquals("denied", host.await(denied, 5000).getJSONObject("error").getString("code"));

    shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA);
    String cancelled = host.send("Camera", "take", new JSONObject());
    host.answer(Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", host.await(cancelled, 5000).getJSONObject("error").getString("code"));
    // After the cancel, the cache's "shared" folder must hold no leftover capture files.
    assertEquals(0, new File(host.app.getCacheDir(), "shared").list().length);
  }

  @Test
  public void linkOpenHandsWebLinksToABrowserOnly() throws Exception {
    assertTrue(call("Link", "open", new JSONObject().put("url", "https://example.org/a")).getBoolean("success"));
    Intent view = host.startedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Web links are sent as a browsable VIEW intent.
    assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals("not a web link", error(call("Link", "open", new JSONObject().put("url", "javascript:alert(1)"))));
    // Non-web schemes and https links that carry a user name are both refused with "not a web
    // link".
    assertEquals("not a web link", error(call("Link", "open", new JSONObject().put("url", "https://me@example.org"))));
  }

  @Test
  public void setSecureScreenFollowsOn() throws Exception {
    call("Signal", "setSecureScreen", new JSONObject().put("on", false));
    // Turning the flag off and then on checks both directions on the activity's window.
    assertFalse((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    call("Signal", "setSecureScreen", new JSONObject().put("on", true));
    assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }
}
