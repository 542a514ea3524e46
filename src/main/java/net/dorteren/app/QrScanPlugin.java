package net.dorteren.app;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QR scanner (a Capacitor plugin over ZXing's own camera screen).
 *
 * <p>Remembers the key of the last {@code tt-link:} QR it scanned so
 * that other native code can ask for it for a limited time.
 */
@CapacitorPlugin(name = "QrScan")
public class QrScanPlugin extends Plugin {

  /** How long a scanned {@code tt-link:} key stays available. */
  private static final long LINK_SCAN_VALID_MS = 10 * 60 * 1000;

  /**
   * Shared across plugin instances and guarded by the class lock.
   */
  private static String lastLinkKey;
  private static long lastLinkAt;

  /** The link key a recent link-QR scan delivered, or null. */
  static synchronized String recentLinkKey() {
    // A cleared key has time 0, so this test fails and null is returned.
    return System.currentTimeMillis() - lastLinkAt < LINK_SCAN_VALID_MS
        ? lastLinkKey
        : null;
  }

  /** The key of a {@code tt-link:} QR payload, or null for anything
   *  else. Payload shape:
   *  {@code tt-link:<depth>:<sec>:<linkKey>:<rest>} — the linkKey
   *  (field 4) is returned in the standard base64 alphabet, padded. */
  static String linkKeyOf(String text) {
    Matcher m = Pattern
        .compile("^tt-link:[12]:[A-Za-z0-9_-]{22,36}:([A-Za-z0-9_-]{40,60}):.+$")
        .matcher(text.trim());
    if (!m.matches()) return null;
    // Converts the URL-safe alphabet to standard, then pads to a multiple of 4: a 43-char key gets
    // one '=', a 42-char key two.
    String key = m.group(1).replace('-', '+').replace('_', '/');
    StringBuilder sb = new StringBuilder(key);
    while (sb.length() % 4 != 0) sb.append('=');
    return sb.toString();
  }

  @PluginMethod
  public void scan(PluginCall call) {
    ScanOptions options = new ScanOptions()
        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt(call.getString("prompt", "Point at the QR code")
            + "\nfill the box with the code and hold still")
        .setBeepEnabled(false)
        .setCameraId(0)
        // Follow the device rotation.
        .setOrientationLocked(false)
        .setCaptureActivity(ScanActivity.class);
    // Scan type extra read by the capture screen.
    options.addExtra("SCAN_TYPE", 2);

    // The name must match the @ActivityCallback method below.
    startActivityForResult(call, new ScanContract().createIntent(getContext(), options), "onScanResult");
  }

  @ActivityCallback
  private void onScanResult(PluginCall call, ActivityResult result) {
    if (call == null) return;
    ScanIntentResult scan =
        ScanIntentResult.parseActivityResult(result.getResultCode(), result.getData());
    // Null contents means the user backed out or pressed close.
    if (scan.getContents() == null) {
      call.reject("scan cancelled", "cancelled");
      return;
    }
    String linkKey = linkKeyOf(scan.getContents());
    // Uses the same lock as recentLinkKey, so key and time change together; a non-link scan clears
    // the older key.
    synchronized (QrScanPlugin.class) {
      lastLinkKey = linkKey;
      lastLinkAt = linkKey != null ? System.currentTimeMillis() : 0;
    }
    JSObject ret = new JSObject();
    // JS gets the full payload, not just the key.
    ret.put("text", scan.getContents());
    call.resolve(ret);
  }
}
