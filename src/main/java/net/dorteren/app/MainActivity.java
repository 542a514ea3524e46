/*
 * Hosts the Capacitor web view: it registers the app's plugins, then keeps track of whether the
 * app is in the foreground and whether another activity was started for a result.
 */
package net.dorteren.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Set to true by startActivityForResult and reset on the next onResume; it is volatile so other
   * threads see the change.
   */
  static volatile boolean waitingForResult;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    CoreProof.installCrashRecorder(this);
    // Plugins are registered before super.onCreate, so they are in place when the bridge is set
    // up.
    registerPlugin(SignalPlugin.class);
    registerPlugin(IconPlugin.class);
    registerPlugin(DeviceAuthPlugin.class);
    registerPlugin(QrScanPlugin.class);
    registerPlugin(BackgroundPlugin.class);
    registerPlugin(BackupPlugin.class);
    registerPlugin(YubiKeyPlugin.class);
    registerPlugin(UpdatePlugin.class);
    registerPlugin(CameraPlugin.class);
    registerPlugin(LinkPlugin.class);
    registerPlugin(FileSavePlugin.class);
    super.onCreate(savedInstanceState);
    // FLAG_SECURE blocks screenshots and screen recording of the window unless CoreProof.enabled
    // returns true.
    if (!CoreProof.enabled(this)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().setVerticalScrollBarEnabled(false);
      getBridge().getWebView().setHorizontalScrollBarEnabled(false);
    }
    CoreProof.onAppStart(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    waitingForResult = false;
    AlertService.appInForeground = true;
    AutoUpdate.appBack(this);
    if (AlertService.loadConfig(this) != null) {
      startService(new Intent(this, AlertService.class).setAction("net.dorteren.app.CLEAR_ALERTS"));
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Skips applyPending during configuration changes such as rotation, and while another activity
    // is open for a result.
    if (!isChangingConfigurations() && !waitingForResult) IconPlugin.applyPending(this);
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    waitingForResult = true;
    super.startActivityForResult(intent, requestCode, options);
  }

  @Override
  public void onPause() {
    // The foreground flag is cleared before super.onPause runs.
    AlertService.appInForeground = false;
    AutoUpdate.appLeft(this);
    super.onPause();
  }
}
