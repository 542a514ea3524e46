package net.dorteren.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.Button;

import com.getcapacitor.MessageHandler;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.dorteren.app.MainActivity;
import net.dorteren.stubs.downloads.DownloadsStandIn;
import net.dorteren.stubs.keystore.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone and the page around the app, inside a Robolectric sandbox: starts MainActivity, sends
 * the page's plugin calls through the bridge's "androidBridge" interface as native-bridge.js does,
 * reads the answers the bridge evaluates back into the page, and plays the system's part (started
 * services, activity results, permissions, dialogs, broadcasts, jobs, notifications).
 */
public final class Host {
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  public final Application app = RuntimeEnvironment.getApplication();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private final MessageHandler bridge;
  private final PrintStream out;
  private int next;
  private int read;
  private final Map<String, String> calls = new HashMap<>();
  private final Map<String, JSONObject> answers = new HashMap<>();
  private final Map<String, String> listeners = new HashMap<>();
  private final Map<String, List<JSONObject>> events = new HashMap<>();
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private Set<String> shown = new HashSet<>();
  private boolean paused, stopped;
  private ShadowActivity.PermissionsRequest answered;

  private Host(PrintStream out) {
    this.out = out;
    freshProcess();
    AndroidKeyStoreStandIn.install();
    DownloadsStandIn.install();
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webView);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    pump();
  }

  /** Starts the app; with {@code out}, answers, events and notifications are printed as they come. */
  public static Host start(PrintStream out) {
    return new Host(out);
  }

  /**
   * Each start is a new app process: the statics a process would begin without are cleared,
   * since the sandbox keeps them from the last run.
   */
  private static void freshProcess() {
    RecordingShadowWebView.SCRIPTS.clear();
    InstallerSessionShadow.statusReceiver = null;
    InstallerSessionShadow.written = null;
    try {
      set("net.dorteren.app.KeystoreKv", "shared", null);
      ((Map<?, ?>) get("net.dorteren.app.KeystoreKv", "INSTANCES")).clear();
      set("net.dorteren.app.SignalCore", "opened", false);
      set("net.dorteren.app.SignalCore", "ready", false);
      set("net.dorteren.app.SignalCore", "currentKey", null);
      set("net.dorteren.app.SignalPlugin", "eraseAllowedAt", 0L);
      set("net.dorteren.app.QrScanPlugin", "lastLinkKey", null);
      set("net.dorteren.app.QrScanPlugin", "lastLinkAt", 0L);
      set("net.dorteren.app.PhoneLock", "asking", false);
      set("net.dorteren.app.AlertService", "running", false);
      set("net.dorteren.app.AlertService", "appInForeground", false);
      set("net.dorteren.app.MainActivity", "waitingForResult", false);
      set("net.dorteren.app.UpdateReceiver", "listener", null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Field field(String cls, String name) throws ReflectiveOperationException {
    Field f = Class.forName(cls).getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  private static Object get(String cls, String name) throws ReflectiveOperationException {
    return field(cls, name).get(null);
  }

  private static void set(String cls, String name, Object value) throws ReflectiveOperationException {
    field(cls, name).set(null, value);
  }

  // ---- the page ----

  /** Sends a plugin call as the page does; returns its callback id. */
  public String send(String plugin, String method, JSONObject options) throws Exception {
    String callbackId = "cb" + (++next);
    calls.put(callbackId, plugin + "." + method);
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
        .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
    pump();
    return callbackId;
  }

  /** Sends a call and waits for its answer: {success, data} or {success: false, error: {message, code}}. */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = await(send(plugin, method, options), 20_000);
    if (answer == null) throw new AssertionError("no answer for " + plugin + "." + method);
    return answer;
  }

  /** The answer to a call, waiting up to {@code ms}; null if none came. */
  public JSONObject await(String callbackId, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) {
      Thread.sleep(5);
      pump();
    }
    return answers.get(callbackId);
  }

  /** Listens for a plugin's events, as the page's addListener does. */
  public void listen(String plugin, String event) throws Exception {
    String callbackId = "cb" + (++next);
    listeners.put(callbackId, plugin + "." + event);
    events.putIfAbsent(plugin + "." + event, new ArrayList<>());
    bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
        .put("pluginId", plugin).put("methodName", "addListener")
        .put("options", new JSONObject().put("eventName", event)).toString());
    pump();
  }

  /** The events heard so far for "Plugin.event". */
  public List<JSONObject> events(String pluginEvent) {
    return events.getOrDefault(pluginEvent, new ArrayList<>());
  }

  // ---- the system ----

  /** Runs what is due on the main thread and what the app asked of the system; prints what is new. */
  public void pump() {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> scripts = RecordingShadowWebView.SCRIPTS;
    while (read < scripts.size()) {
      String s = scripts.get(read++);
      if (!s.startsWith(FROM_NATIVE)) continue;
      try {
        JSONObject answer = new JSONObject(s.substring(FROM_NATIVE.length(), s.length() - 1));
        String id = answer.optString("callbackId");
        if (listeners.containsKey(id)) {
          events.get(listeners.get(id)).add(answer.optJSONObject("data"));
          print("event " + listeners.get(id) + ": " + answer.optJSONObject("data"));
        } else if (calls.containsKey(id) && !answers.containsKey(id)) {
          answers.put(id, answer);
          print(calls.get(id) + (answer.optBoolean("success")
              ? ": " + answer.optJSONObject("data")
              : " failed: " + answer.getJSONObject("error").optString("message")
                  + " (" + answer.getJSONObject("error").optString("code") + ")"));
        }
      } catch (Exception e) {
        print("unreadable answer: " + s);
      }
    }
    runServices();
    Set<String> now = new HashSet<>();
    for (Notification n : notifications()) {
      now.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (String text : now) if (!shown.contains(text)) print("notification: " + text);
    shown = now;
  }

  private void print(String line) {
    if (out != null) out.println(line);
  }

  /** Lets background work run for {@code ms}, moving the main thread's clock on with it. */
  public void idleFor(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      pump();
    }
  }

  /** Starts and stops the services the app asked for, as the system would. */
  @SuppressWarnings("unchecked")
  private void runServices() {
    ShadowApplication system = shadowOf(app);
    for (Intent i; (i = system.getNextStartedService()) != null; ) {
      String name = i.getComponent().getClassName();
      ServiceController<? extends Service> s = services.get(name);
      try {
        if (s == null) {
          s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
          services.put(name, s);
        }
        s.withIntent(i).startCommand(0, 1);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    for (Intent i; (i = system.getNextStoppedService()) != null; ) stopService(i.getComponent().getClassName());
    for (String name : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) stopService(name);
    }
  }

  private void stopService(String name) {
    ServiceController<? extends Service> s = services.remove(name);
    if (s != null) s.destroy();
  }

  /** The running service of that class, or null. */
  public Service service(Class<? extends Service> cls) {
    ServiceController<? extends Service> s = services.get(cls.getName());
    return s == null ? null : s.get();
  }

  public List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** The activity the app started for a result, answered with {@code resultCode} and {@code data}. */
  public Intent answer(int resultCode, Intent data) throws Exception {
    until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, "the app is waiting for no activity");
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, resultCode, data);
    pump();
    return started.intent;
  }

  /** Waits, running the app, up to 10 s for what the app is about to do. */
  public void until(BooleanSupplier done, String otherwise) throws Exception {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new IllegalStateException(otherwise);
      Thread.sleep(10);
      pump();
    }
  }

  /** The next activity the app started (for a result or not), or null. */
  public Intent startedActivity() {
    pump();
    return shadowOf(app).getNextStartedActivity();
  }

  /** Answers the app's last permission request. */
  public void permission(String permission, boolean grant) throws Exception {
    until(() -> shadowOf(activity).getLastRequestedPermission() != null
        && shadowOf(activity).getLastRequestedPermission() != answered, "the app asked for no permission");
    if (grant) shadowOf(app).grantPermissions(permission);
    else shadowOf(app).denyPermissions(permission);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    answered = asked;
    // The request went out as the system's permission screen; it is answered here instead.
    ShadowActivity.IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
    if (screen != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(screen.intent.getAction())) {
      shadowOf(activity).getNextStartedActivityForResult();
    }
    int[] results = new int[asked.requestedPermissions.length];
    for (int i = 0; i < results.length; i++) {
      results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
    }
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    pump();
  }

  /** Presses the button of the dialog on screen that reads {@code label}. */
  public void press(String label) throws Exception {
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(),
        "no dialog on screen");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
      Button b = dialog.getButton(which);
      if (b != null && label.contentEquals(b.getText())) {
        b.performClick();
        pump();
        return;
      }
    }
    throw new IllegalStateException("no button " + label + " on the dialog");
  }

  /** Moves MainActivity through its lifecycle: pause, stop, resume (from paused or stopped). */
  public void lifecycle(String step) {
    switch (step) {
      case "pause": if (!paused) controller.pause(); paused = true; break;
      case "stop": lifecycle("pause"); if (!stopped) controller.stop(); stopped = true; break;
      case "resume":
        if (stopped) controller.restart();
        if (paused) controller.resume();
        paused = stopped = false;
        break;
      default: throw new IllegalArgumentException("no lifecycle step " + step);
    }
    pump();
  }

  public void broadcast(Intent intent) {
    app.sendBroadcast(intent.setPackage(app.getPackageName()));
    pump();
  }

  /** The installer reports the outcome of the last committed session, as PackageInstaller.STATUS_*. */
  public void installer(int status) throws Exception {
    if (InstallerSessionShadow.statusReceiver == null) throw new IllegalStateException("no session was committed");
    InstallerSessionShadow.statusReceiver.sendIntent(app, 0,
        new Intent().putExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, status), null, null);
    pump();
  }

  /** Runs a job the app scheduled, as JobScheduler would, until it finishes. */
  public void runJob(int jobId) throws Exception {
    android.app.job.JobInfo info = app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(jobId);
    if (info == null) throw new IllegalStateException("job " + jobId + " isn't scheduled");
    String name = info.getService().getClassName();
    @SuppressWarnings("unchecked")
    JobService job = Robolectric.setupService((Class<? extends JobService>) Class.forName(name));
    job.onStartJob(new JobParameters(null, null, jobId, new PersistableBundle(), null, null, 0,
        false, false, false, null, null, null));
    ShadowJobService shadow = shadowOf(job);
    long end = System.currentTimeMillis() + 30_000;
    while (!shadow.getIsJobFinished() && System.currentTimeMillis() < end) idleFor(50);
  }
}
