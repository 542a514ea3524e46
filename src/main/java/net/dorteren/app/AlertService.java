/*
 * Keeps a WebSocket open from a sticky foreground service and turns incoming msg frames into one
 * combined local notification. onStartCommand reloads the stored config and decides whether to
 * reconnect. connect opens the socket, authenticates on open, and posts every listener callback to
 * a main-looper handler, so onFrame and onDisconnected share the socket, backoff and counter
 * fields on one thread. onFrame filters frames, drops repeated serverIds through remember, bumps
 * per-sender counts and calls showAlert, which rebuilds the whole notification from those counts.
 * A disconnect schedules connect again with a doubling delay, unless the service is destroyed or
 * the server closed with an account code.
 */
package net.dorteren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

// Client-side message alerts. The server pushes msg frames; we read only the
// routing metadata (from/alert/serverId) and raise a local notification with
// generic text. Runs as a sticky foreground service.
public class AlertService extends Service {
  static final String CH_CONNECTION = "tt-connection-quiet", CH_MESSAGES_SILENT = "tt-messages-silent-v1", CONFIG_KEY = "bg/config";
  /**
   * The old connection id is deleted in ensureConnectionChannel, while CH_MESSAGES stays in use
   * for audible alerts and for the lockscreen public version.
   */
  private static final String OLD_CH_CONNECTION = "tt-connection", CH_MESSAGES = "tt-messages";
  private static final String SEEN_PREFS = "tt_alerts", SEEN_KEY = "seen";
  /**
   * ID_MESSAGES is a single id, so each new alert replaces the previous one; MAX_SEEN caps the
   * dedupe set of server ids.
   */
  private static final int ID_CONNECTION = 1, ID_MESSAGES = 2, MAX_SEEN = 500;
  static final String ACTION_CLEAR = "net.dorteren.app.CLEAR_ALERTS",
      ACTION_RECOLOUR = "net.dorteren.app.RECOLOUR";
  /**
   * Close codes on which the service stops itself instead of reconnecting.
   */
  private static final int AUTH_REJECTED = 4003, ACCOUNT_REMOVED = 4001;
  /**
   * The delay starts at 1000 ms and doubles after each disconnect: 1 s, 2 s, 4 s … 256 s, then it
   * holds at 300 s.
   */
  private static final long MAX_BACKOFF_MS = 300_000;
  /**
   * nextInt excludes its bound, so an update fetch waits between 0 and 19999 ms.
   */
  private static final int MAX_UPDATE_JITTER_MS = 20_000;
  private static final Random UPDATE_JITTER = new Random();
  /**
   * Set in onCreate and cleared in onDestroy, so recolour only reaches a service that already
   * exists.
   */
  private static volatile boolean running;
  // While the app is on screen no alerts are raised from this service.
  static volatile boolean appInForeground;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Insertion order lets remember evict the oldest id first.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  /**
   * Unread and reaction counts per sender; their key order gives the order of the names shown in
   * the alert.
   */
  private final Map<String, Integer> unreadBySender = new LinkedHashMap<>();
  private final Map<String, Integer> reactionsBySender = new LinkedHashMap<>();
  private OkHttpClient client;
  private WebSocket socket;
  private JSONObject config;
  private boolean stopped;
  /**
   * True while connectRunnable is queued on the handler, so a second disconnect cannot queue
   * another connect.
   */
  private boolean reconnectPending;
  private long backoff = 1000;
  /**
   * Kept as a field so reconnectNow can cancel a queued retry with removeCallbacks.
   */
  private final Runnable connectRunnable = () -> {
    reconnectPending = false;
    connect();
  };

  @Override public IBinder onBind(Intent i) { return null; }

  static void recolour(Context context) {
    if (!running) return;
    // A plain startService is used so that onStartCommand reposts the connection notice with the
    // current accent colour.
    context.startService(new Intent(context, AlertService.class).setAction(ACTION_RECOLOUR));
  }

  static void ensureConnectionChannel(NotificationManager nm) {
    // The connection notice moves to a new channel id with minimum importance, and deleting the
    // old id removes the old channel.
    nm.deleteNotificationChannel(OLD_CH_CONNECTION);
    android.app.NotificationChannel channel = new android.app.NotificationChannel(CH_CONNECTION, "Background connection", NotificationManager.IMPORTANCE_MIN);
    channel.setShowBadge(false);
    nm.createNotificationChannel(channel);
  }

  @Override public void onCreate() {
    super.onCreate();
    NotificationManager nm = getSystemService(NotificationManager.class);
    ensureConnectionChannel(nm);
    nm.createNotificationChannel(new android.app.NotificationChannel(
      CH_MESSAGES, "New messages", NotificationManager.IMPORTANCE_HIGH));
    android.app.NotificationChannel silent = new android.app.NotificationChannel(
      CH_MESSAGES_SILENT, "Messages without sound", NotificationManager.IMPORTANCE_DEFAULT);
    // Used for senders in the config's `silent` list.
    silent.setSound(null, null);
    silent.enableVibration(false);
    nm.createNotificationChannel(silent);
    running = true;
    Notification keepalive = connectionNotice();
    // From API 34 the foreground service type is passed explicitly.
    if (Build.VERSION.SDK_INT >= 34) {
      startForeground(ID_CONNECTION, keepalive,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    } else {
      startForeground(ID_CONNECTION, keepalive);
    }
    // The ping interval keeps the socket alive and lets a dead link show up as onFailure.
    client = new OkHttpClient.Builder()
      .pingInterval(30, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build();
    // Restores the ids written by remember, so messages alerted before a restart are not alerted
    // again.
    String stored = getSharedPreferences(SEEN_PREFS, MODE_PRIVATE).getString(SEEN_KEY, "");
    if (!stored.isEmpty()) seen.addAll(Arrays.asList(stored.split(",")));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Both actions fall through to the config reload below, so they also restart a missing
    // connection.
    if (intent != null && ACTION_CLEAR.equals(intent.getAction())) clearAlerts();
    if (intent != null && ACTION_RECOLOUR.equals(intent.getAction())) {
      getSystemService(NotificationManager.class).notify(ID_CONNECTION, connectionNotice());
    }
    JSONObject next = loadConfig(this);
    if (next == null) {
      stopSelf();  // no account saved — nothing to listen on
      return START_NOT_STICKY;  // deliberate stop: a recreated service could only stop itself again
    }
    // Only a new server or token forces a reconnect; other fields such as silent, quiet and names
    // take effect with the next frame.
    boolean changed = config == null
      || !next.optString("server").equals(config.optString("server"))
      || !next.optString("token").equals(config.optString("token"));
    config = next;
    // Without a change, connect runs only when no socket is open and no retry is queued.
    if (changed) reconnectNow();
    else if (socket == null && !reconnectPending) connect();
    return START_STICKY;
  }

  private Notification connectionNotice() {
    return new NotificationCompat.Builder(this, CH_CONNECTION)
      .setSmallIcon(R.drawable.ic_stat_tt)
      .setColor(IconPlugin.accentColor(this))
      .setContentTitle("DoubleBit")
      .setContentText("connected to your server · e2ee")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(openAppIntent())
      .build();
  }

  private PendingIntent openAppIntent() {
    // Request code 0 with FLAG_UPDATE_CURRENT gives both notifications the same intent that
    // reopens the app.
    return PendingIntent.getActivity(this, 0,
      new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  // ---- Connection: OkHttpClient WebSocket with ping keepalive.
  private void reconnectNow() {
    handler.removeCallbacks(connectRunnable);
    reconnectPending = false;
    // socket is cleared before closing, so the old socket's close callbacks fail the ws != socket
    // check in onDisconnected and do not queue a retry.
    WebSocket current = socket;
    socket = null;
    if (current != null) current.close(1000, "reconnecting");
    backoff = 1000;
    connect();
  }

  private void connect() {
    // socket stays set from here until a disconnect, so repeated calls while a connection is open
    // do nothing.
    if (stopped || config == null || socket != null) return;
    String url = config.optString("server").replaceFirst("^http", "ws") + "/v2/ws",
      token = config.optString("token");
    socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) {
        try {
          // The first frame sent carries the token and the installed app version; if building it
          // throws, the socket is closed.
          ws.send(new JSONObject()
            .put("t", "auth").put("token", token)
            .put("app", AutoUpdate.installedVersion(AlertService.this)).toString());
        } catch (Exception ignored) { ws.close(1000, null); }
      }
      @Override public void onMessage(WebSocket ws, String text) {
        // Listener callbacks arrive on an OkHttp thread; posting moves the work onto the main
        // looper with the rest of the state.
        handler.post(() -> onFrame(ws, text));
      }
      @Override public void onClosing(WebSocket ws, int code, String reason) {
        // The close is echoed back. onClosed usually posts onDisconnected as well, and that second
        // call returns early because socket is already null.
        ws.close(code, null);
        handler.post(() -> onDisconnected(ws, code));
      }
      @Override public void onClosed(WebSocket ws, int code, String reason) {
        handler.post(() -> onDisconnected(ws, code));
      }
      @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
        // Code 0 never matches the account codes, so a failure always leads to a backoff retry.
        handler.post(() -> onDisconnected(ws, 0));
      }
    });
  }

  private void onFrame(WebSocket ws, String text) {
    // Frames from a socket that has already been replaced are dropped.
    if (stopped || ws != socket) return;
    try {
      JSONObject frame = new JSONObject(text);
      String type = frame.optString("t");
      if ("ready".equals(type)) {
        // The delay is reset only on ready, so a socket that opens but never gets ready keeps the
        // grown delay.
        backoff = 1000;
        AutoUpdate.kick(this, false);
      }
      // Random delay before fetching a pushed update.
      if ("update".equals(type)) {
        // Each client waits a random time before fetching, e.g. 7342 ms, instead of all fetching
        // at once.
        handler.postDelayed(() -> AutoUpdate.kick(this, true),
          UPDATE_JITTER.nextInt(MAX_UPDATE_JITTER_MS));
        return;
      }
      if (!"msg".equals(type) || frame.optBoolean("ephemeral", false)) return;
      // A frame without an alert field counts as a plain message.
      String alert = frame.has("alert") ? frame.optString("alert") : "message";
      boolean isReaction = "reaction".equals(alert);
      if (!isReaction && !"message".equals(alert)) return;  // other alert kinds raise nothing
      String from = frame.optString("from");
      // Frames from no sender, from this account's own id or from a quiet sender are ignored.
      if (from.isEmpty() || from.equals(config.optString("me")) || isQuiet(from)) return;
      String serverId = frame.optString("serverId");
      if (serverId.isEmpty()) return;
      // Checked before remember, so ids that arrive while the app is visible are not recorded.
      if (appInForeground) return;
      if (!remember(serverId)) return;
      (isReaction ? reactionsBySender : unreadBySender).merge(from, 1, Integer::sum);
      // The count is bumped on the line above before the alert is rebuilt; senders in the silent
      // list get the silent channel.
      showAlert(!isSilent(from));
    } catch (Exception ignored) {}
  }

  private void onDisconnected(WebSocket ws, int code) {
    if (ws != socket) return;
    socket = null;
    if (stopped) return;
    // stopSelf leads to onDestroy, which sets stopped, so no retry follows.
    if (code == AUTH_REJECTED || code == ACCOUNT_REMOVED) {
      // The account is no longer usable; stop instead of reconnecting.
      stopSelf();
      return;
    }
    if (reconnectPending) return;
    reconnectPending = true;
    // E.g. with backoff 4000 the retry runs in 4 s and the next delay becomes 8000.
    handler.postDelayed(connectRunnable, backoff);
    backoff = Math.min(MAX_BACKOFF_MS, backoff * 2);
  }

  private boolean isSilent(String from) {
    JSONArray silent = config.optJSONArray("silent");
    if (silent == null) return false;
    for (int i = 0; i < silent.length(); i++) {
      String who = silent.optString(i);
      // "*" in the silent list makes every sender silent.
      if (who.equals("*") || from.equals(who)) return true;
    }
    return false;
  }

  private boolean isQuiet(String from) {
    JSONArray quiet = config.optJSONArray("quiet");
    if (quiet == null) return false;
    for (int i = 0; i < quiet.length(); i++) {
      // Quiet entries match exact ids only; there is no wildcard here.
      if (from.equals(quiet.optString(i))) return true;
    }
    return false;
  }

  private boolean remember(String serverId) {
    // A repeated id returns false; the trimmed set is saved on every new id as a comma-joined
    // string.
    if (!seen.add(serverId)) return false;
    while (seen.size() > MAX_SEEN) seen.remove(seen.iterator().next());
    getSharedPreferences(SEEN_PREFS, MODE_PRIVATE).edit()
      .putString(SEEN_KEY, String.join(",", seen)).apply();
    return true;
  }

  private static int sum(Map<String, Integer> counts) {
    int total = 0;
    for (int n : counts.values()) total += n;
    return total;
  }

  private void showAlert(boolean audible) {
    int unread = sum(unreadBySender);
    int reactions = sum(reactionsBySender);
    List<String> parts = new ArrayList<>();
    // E.g. 3 unread and 1 reaction give "3 new encrypted messages · a reaction to your message".
    if (unread > 0) parts.add(unread == 1 ? "new encrypted message" : unread + " new encrypted messages");
    if (reactions > 0) parts.add(reactions == 1 ? "a reaction to your message" : reactions + " reactions to your messages");
    String body = String.join(" · ", parts);
    // Sender nicknames are prefixed when `showNames` (default on) is set and
    // the config carries a nickname map.
    JSONObject names = config.optJSONObject("names");
    // E.g. names {"a":"Ann"} with senders a then b give "Ann, someone · " before the counts.
    if (config.optBoolean("showNames", true) && names != null) {
      LinkedHashSet<String> senders = new LinkedHashSet<>(unreadBySender.keySet());
      senders.addAll(reactionsBySender.keySet());
      List<String> labels = new ArrayList<>();
      for (String sender : senders) labels.add(names.optString(sender, "someone"));
      body = String.join(", ", labels) + " · " + body;
    }
    // Two channels, one id: the silent one is for senders in the `silent` list.
    Notification notification = new NotificationCompat.Builder(
        this, audible ? CH_MESSAGES : CH_MESSAGES_SILENT)
      .setSmallIcon(R.drawable.ic_stat_tt)
      .setColor(IconPlugin.accentColor(this))
      .setContentTitle("DoubleBit")
      .setContentText(body)
      .setAutoCancel(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setNumber(unread + reactions)
      .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
      // The lockscreen shows the generic public version below.
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(new NotificationCompat.Builder(this, CH_MESSAGES)
        .setSmallIcon(R.drawable.ic_stat_tt)
        .setColor(IconPlugin.accentColor(this))
        .setContentTitle("DoubleBit")
        .setContentText("new encrypted message")
        .build())
      .setContentIntent(openAppIntent())
      .build();
    // Reposting under the same id updates the single alert instead of stacking new ones.
    getSystemService(NotificationManager.class).notify(ID_MESSAGES, notification);
  }

  private void clearAlerts() {
    // Counts start again from zero, but seen is kept, so already alerted ids stay suppressed.
    unreadBySender.clear();
    reactionsBySender.clear();
    getSystemService(NotificationManager.class).cancel(ID_MESSAGES);
  }

  static void start(Context context) {
    // onCreate calls startForeground, which a service started this way has to do.
    context.startForegroundService(new Intent(context, AlertService.class));
  }

  @Override public void onDestroy() {
    running = false;
    stopped = true;
    // Cancels a queued reconnect and any jittered update fetch.
    handler.removeCallbacksAndMessages(null);
    if (socket != null) socket.close(1000, "stopping");
    super.onDestroy();
  }

  // ---- Config loader: synchronous read from the Keystore-backed store.
  static JSONObject loadConfig(Context context) {
    try {
      // A missing entry or any read or parse error returns null, which makes onStartCommand stop
      // the service.
      byte[] encrypted = KeystoreKv.of(context, "appdata").get(CONFIG_KEY);
      return encrypted == null ? null : new JSONObject(new String(encrypted, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return null;
    }
  }
}
