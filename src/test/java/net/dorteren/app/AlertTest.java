package net.dorteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.nio.file.Files;

import net.dorteren.host.Host;
import net.dorteren.stubs.server.ServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background alerts: Background.enable/disable, AlertService over the server stand-in's websocket, BootReceiver. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
  private Host host;
  private ServerStandIn server;
  private JSONObject config;

  @Before
  public void start() throws Exception {
    host = Host.start(null);
    server = new ServerStandIn(Files.createTempDirectory("server").toFile(), "token");
    config = new JSONObject().put("server", server.start(0)).put("token", "token").put("me", "me")
        .put("names", new JSONObject().put("bob", "Bob")).put("quiet", new JSONArray().put("eve"))
        .put("silent", new JSONArray().put("sam"));
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private void enable() throws Exception {
    assertTrue(host.call("Background", "enable", new JSONObject().put("config", config)).getBoolean("success"));
    // Sign-in is taken as done once sending a ping reaches at least one connection, meaning send
    // returns more than 0.
    host.until(() -> server.send("{\"t\":\"ping\"}") > 0, "the service didn't sign in");
  }

  private void frame(String from, String serverId, String alert) throws Exception {
    JSONObject f = new JSONObject().put("t", "msg").put("from", from).put("serverId", serverId);
    if (alert != null) f.put("alert", alert);
    server.send(f.toString());
    // The 300 ms idle lets the service handle the frame before any notification is read.
    host.idleFor(300);
  }

  private Notification alert() {
    // Id 2 holds the message alert; the accent test reads id 1 as the connection notice.
    return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2);
  }

  private String alertText() {
    Notification n = alert();
    return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void enableConnectsAndSignsInWithTheInstalledVersion() throws Exception {
    enable();
    JSONObject auth = new JSONObject(server.received.get(0));
    assertEquals("auth", auth.getString("t"));
    assertEquals("token", auth.getString("token"));
    // The auth frame must carry the installed app version, "1.0.0" under this test setup.
    assertEquals("1.0.0", auth.getString("app"));
    assertNotNull(host.service(AlertService.class));
  }

  @Test
  public void messagesAndReactionsAlertOncePerServerIdWhileTheAppIsAway() throws Exception {
    enable();
    host.lifecycle("stop");
    frame("bob", "s1", null);
    assertEquals("Bob · new encrypted message", alertText());
    frame("bob", "s2", "message");
    frame("bob", "s2", "message");
    // s2 is sent twice but counts once, so s1 and s2 make two messages.
    assertEquals("Bob · 2 new encrypted messages", alertText());
    frame("bob", "s3", "reaction");
    frame("me", "s4", null);
    frame("eve", "s5", null);
    // s3 adds a reaction clause, while frames from "me" (the user) and "eve" (quiet) leave the
    // text unchanged.
    assertEquals("Bob · 2 new encrypted messages · a reaction to your message", alertText());
  }

  @Test
  public void silentSendersGoToTheSilentChannelNothingShowsOverTheAppAndResumingClears() throws Exception {
    enable();
    frame("bob", "s1", null);
    // Nothing is posted while the app is still in the foreground, that is, before the "stop"
    // lifecycle event.
    assertNull("the app is on screen", alert());
    host.lifecycle("stop");
    frame("sam", "s2", null);
    assertEquals(AlertService.CH_MESSAGES_SILENT, alert().getChannelId());
    // sam has no entry in names, so the sender is shown as "someone".
    assertEquals("someone · new encrypted message", alertText());
    host.lifecycle("resume");
    assertNull(alert());
  }

  @Test
  public void setAccentRecoloursTheConnectionNotice() throws Exception {
    enable();
    assertTrue(host.call("AppIcon", "setAccent", new JSONObject().put("accent", "amber")).getBoolean("success"));
    host.idleFor(100);
    assertEquals(0xFFFFB000, shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1).color);
  }

  @Test
  public void aRejectedTokenStopsTheServiceAndADroppedConnectionReconnects() throws Exception {
    enable();
    // Close code 1001 must lead to a reconnect, which shows up as a second received frame.
    server.close(1001);
    host.idleFor(1500);
    host.until(() -> server.received.size() >= 2, "no reconnect");
    server.close(4003);
    host.until(() -> host.service(AlertService.class) == null, "the service kept running");
    // After the 4003 close stops the service, this 2.5 s wait checks that it never signs in again,
    // leaving exactly two auth frames.
    host.idleFor(2500);
    assertEquals(2, server.received.stream().filter(f -> f.contains("\"auth\"")).count());
  }

  @Test
  public void disableStopsItForGoodAndABootWithAConfigStartsItAndTheUpdateCheck() throws Exception {
    enable();
    assertTrue(host.call("Background", "disable", new JSONObject()).getBoolean("success"));
    assertNull(host.service(AlertService.class));
    host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(host.service(AlertService.class));

    KeystoreKv.of(host.app, "appdata").put(AlertService.CONFIG_KEY, config.toString().getBytes());
    // Clearing all jobs first proves the pending job 4201 checked below was scheduled by this boot
    // broadcast.
    host.app.getSystemService(android.app.job.JobScheduler.class).cancelAll();
    host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNotNull(host.service(AlertService.class));
    assertNotNull(host.app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(4201));
  }
}
