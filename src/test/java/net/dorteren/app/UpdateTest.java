/*
 * Exercises the Update plugin and its receivers against a ServerStandIn that serves one APK from a
 * temporary folder. Before each test, start() writes a 300,000-byte file, starts the server with 0
 * and builds an offer with the server's origin, the version, size, SHA-256 hex and path; stop()
 * shuts the server down afterwards. Tests call Update methods through Host and feed
 * PackageInstaller status broadcasts to UpdateReceiver. They also drive lifecycle changes and
 * jobs, then check the tt_update preferences, the bytes InstallerSessionShadow received and the
 * posted notifications.
 */
package net.dorteren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import net.dorteren.host.Host;
import net.dorteren.host.InstallerSessionShadow;
import net.dorteren.stubs.server.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The updater through the bridge and its Android entry points, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private Host host;
  private ServerStandIn server;
  private String origin;
  private JSONObject offer;
  private File folder;

  @Before
  public void start() throws Exception {
    host = Host.start(null);
    folder = Files.createTempDirectory("server").toFile();
    byte[] apk = new byte[300_000];
    // i * 31 cast to a byte gives varied but repeatable content; for example, i = 9 gives 279,
    // which is stored as 23.
    for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
    Files.write(new File(folder, "doublebit-1.0.1.apk").toPath(), apk);
    server = new ServerStandIn(folder, "token");
    origin = server.start(0);
    StringBuilder sha = new StringBuilder();
    // Each digest byte becomes two lowercase hex digits, 64 characters in all.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
    offer = new JSONObject().put("server", origin).put("version", "1.0.1").put("size", apk.length)
        .put("sha256", sha.toString()).put("path", "/v2/apk/doublebit-1.0.1.apk");
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private JSONObject update(String method, JSONObject options) throws Exception {
    return host.call("Update", method, options);
  }

  private SharedPreferences prefs() {
    return host.app.getSharedPreferences("tt_update", 0);
  }

  /**
   * Builds the explicit broadcast that UpdateReceiver receives, carrying the status and, when
   * given, the follow-up intent as EXTRA_INTENT.
   */
  private void status(int status, Intent extra) {
    Intent i = new Intent(UpdateReceiver.ACTION_STATUS).setClass(host.app, UpdateReceiver.class)
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (extra != null) i.putExtra(Intent.EXTRA_INTENT, extra);
    host.broadcast(i);
  }

  /**
   * True if any posted notification's title has exactly this text; contentEquals compares across
   * CharSequence types.
   */
  private boolean notified(String title) {
    for (Notification n : host.notifications()) {
      if (title.contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) return true;
    }
    return false;
  }

  @Test
  public void configureNeedsAnHttpsServer() throws Exception {
    // Plain http is refused with code bad_args, while the server's own origin is accepted.
    JSONObject answer = update("configure", new JSONObject().put("server", "http://localhost:8080"));
    assertEquals("bad_args", answer.getJSONObject("error").getString("code"));
    assertTrue(update("configure", new JSONObject().put("server", origin)).getBoolean("success"));
  }

  @Test
  public void downloadsTheOfferWithProgressAndKeepsItReady() throws Exception {
    host.listen("Update", "progress");
    assertEquals("1.0.1", update("download", offer).getJSONObject("data").getString("version"));
    // The last progress event shows received and total both equal to the offer's size, so the
    // whole file arrived.
    List<JSONObject> progress = host.events("Update.progress");
    JSONObject last = progress.get(progress.size() - 1);
    assertEquals(offer.getLong("size"), last.getLong("received"));
    assertEquals(offer.getLong("size"), last.getLong("total"));
    assertEquals("1.0.1", update("status", new JSONObject()).getJSONObject("data").getString("ready"));
  }

  @Test
  public void aWrongHashIsRefusedAndNothingIsReady() throws Exception {
    // A well-formed but wrong hash fails the download. Afterwards status has no ready field and
    // installWithSystem answers not_ready.
    JSONObject answer = update("download", offer.put("sha256", "ab".repeat(32)));
    assertEquals("the update failed its integrity check", answer.getJSONObject("error").getString("message"));
    assertFalse(update("status", new JSONObject()).getJSONObject("data").has("ready"));
    assertEquals("not_ready", update("installWithSystem", new JSONObject()).getJSONObject("error").getString("code"));
  }

  @Test
  public void installCommitsASessionAndReportsItsResults() throws Exception {
    update("download", offer);
    host.listen("Update", "result");
    assertTrue(update("install", new JSONObject()).getBoolean("success"));
    // The installer session receives exactly the file's bytes, and pending_version holds 1.0.1
    // while the result is awaited.
    assertArrayEquals(Files.readAllBytes(new File(folder, "doublebit-1.0.1.apk").toPath()), InstallerSessionShadow.written.toByteArray());
    assertEquals("1.0.1", prefs().getString("pending_version", null));

    // Results arrive in order: success from the installer, then aborted reported as cancelled and
    // failure as failed. After them pending_version is cleared.
    host.installer(PackageInstaller.STATUS_SUCCESS);
    status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
    status(PackageInstaller.STATUS_FAILURE, null);
    List<JSONObject> results = host.events("Update.result");
    assertEquals("success", results.get(0).getString("status"));
    assertEquals("cancelled", results.get(1).getString("status"));
    assertEquals("failed", results.get(2).getString("status"));
    assertNull(prefs().getString("pending_version", null));
  }

  @Test
  public void aConfirmationShowsWhileTheAppIsOnScreenAndIsNotifiedOtherwise() throws Exception {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // While the app is on screen the confirmation intent is started directly. After stop it is not
    // started, and a notification titled "DoubleBit update ready" is posted instead.
    status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertEquals(confirm.getAction(), host.startedActivity().getAction());
    host.lifecycle("stop");
    status(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
    assertNull(host.startedActivity());
    assertTrue(notified("DoubleBit update ready"));
  }

  @Test
  public void thePeriodicCheckDownloadsANewerOfferAndTheSlotInstallsItOnceTheAppIsLeft() throws Exception {
    update("configure", new JSONObject().put("server", origin));
    // With a server configured, job 4201 leaves 1.0.1 ready but writes nothing to an installer
    // session while the app is on screen. After stop, job 4202 writes all 300,000 bytes and
    // records the pending version.
    host.runJob(4201);
    assertEquals("1.0.1", update("status", new JSONObject()).getJSONObject("data").getString("ready"));
    assertNull("not while the app is on screen", InstallerSessionShadow.written);
    host.lifecycle("stop");
    host.runJob(4202);
    assertEquals(300_000, InstallerSessionShadow.written.size());
    assertEquals("1.0.1", prefs().getString("pending_version", null));
  }

  @Test
  public void anInstalledUpdateIsAnnouncedOnce() throws Exception {
    // commit writes the preference synchronously, so it is in place before the broadcast is
    // handled.
    prefs().edit().putString("pending_version", "1.0.1").commit();
    Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
    host.broadcast(replaced);
    assertTrue(notified("DoubleBit updated to v1.0.1"));
    host.app.getSystemService(android.app.NotificationManager.class).cancelAll();
    // After the notifications are cleared, a second package-replaced broadcast posts no new
    // announcement.
    host.broadcast(replaced);
    assertFalse(notified("DoubleBit updated to v1.0.1"));
  }
}
