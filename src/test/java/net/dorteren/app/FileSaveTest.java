package net.dorteren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dorteren.host.Host;
import net.dorteren.stubs.server.ServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileSave.save from the server stand-in into Downloads, and Link.fetch's refusals. */
@RunWith(RobolectricTestRunner.class)
public class FileSaveTest {
  private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
  private static final int CHUNK = 65536;
  private Host host;
  private ServerStandIn server;
  private File folder;
  private final byte[] key = new byte[32], iv = new byte[12], plain = new byte[150_000];

  @Before
  public void start() throws Exception {
    host = Host.start(null);
    folder = Files.createTempDirectory("server").toFile();
    server = new ServerStandIn(folder, "token");
    String origin = server.start(0);
    KeystoreKv.of(host.app, "appdata").put("state/v1", new JSONObject().put("account",
        new JSONObject().put("server", origin + "/").put("token", "token")).toString().getBytes(StandardCharsets.UTF_8));
    for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i % 251);
    key[0] = 7;
    iv[0] = 9;
    Files.write(new File(folder, ID).toPath(), seal(plain));
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  /** The file as db-att-v2: each piece sealed under its own nonce and associated data. */
  private byte[] seal(byte[] data) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int pieces = (data.length + CHUNK - 1) / CHUNK;
    for (int i = 0; i < pieces; i++) {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, FileSavePlugin.nonce(iv, i)));
      c.updateAAD(FileSavePlugin.aad(i, i == pieces - 1));
      out.write(c.doFinal(data, i * CHUNK, Math.min(CHUNK, data.length - i * CHUNK)));
    }
    return out.toByteArray();
  }

  private JSONObject details() throws Exception {
    return new JSONObject().put("id", ID).put("name", "report?.pdf").put("size", plain.length).put("chunk", CHUNK)
        .put("key", Base64.getEncoder().encodeToString(key)).put("iv", Base64.getEncoder().encodeToString(iv));
  }

  private String error(String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = host.call(plugin, method, options);
    assertFalse(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  private int downloads() {
    try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      return c.getCount();
    }
  }

  @Test
  public void savesTheOpenedFileToDownloadsWithProgress() throws Exception {
    host.listen("FileSave", "saveProgress");
    assertEquals("report_.pdf", host.call("FileSave", "save", details()).getJSONObject("data").getString("name"));
    List<JSONObject> progress = host.events("FileSave.saveProgress");
    assertEquals(plain.length, progress.get(progress.size() - 1).getLong("done"));
    try (Cursor c = host.app.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("report_.pdf", c.getString(1));
      assertEquals(0, c.getInt(2));
      assertArrayEquals(plain, Files.readAllBytes(Paths.get(c.getString(3))));
    }
  }

  @Test
  public void aTamperedPieceFailsAndLeavesNoEntry() throws Exception {
    byte[] sealed = Files.readAllBytes(new File(folder, ID).toPath());
    sealed[CHUNK + 20] ^= 1;
    Files.write(new File(folder, ID).toPath(), sealed);
    assertEquals("the file failed its integrity check", error("FileSave", "save", details()));
    assertEquals(0, downloads());
  }

  @Test
  public void refusesMissingFilesAPhoneNotSignedInAndBadDetails() throws Exception {
    assertEquals("the file expired or is missing on the server",
        error("FileSave", "save", details().put("id", "11111111-2222-3333-4444-555555555555")));
    assertEquals("bad file details", error("FileSave", "save", details().put("id", "../etc")));
    assertEquals("bad file details", error("FileSave", "save", details().put("key", Base64.getEncoder().encodeToString(new byte[16]))));
    assertEquals("bad file details", error("FileSave", "save", details().put("chunk", 1000)));
    KeystoreKv.of(host.app, "appdata").remove("state/v1");
    assertEquals("this phone isn't signed in", error("FileSave", "save", details()));
    assertEquals(0, downloads());
  }

  @Test
  public void fileNamesAreMadeSafe() {
    assertEquals("_etc_passwd", FileSavePlugin.safeName("../etc/passwd"));
    assertEquals("ab.txt", FileSavePlugin.safeName("a\u0000\u202eb.txt"));
    assertEquals("name", FileSavePlugin.safeName("name. . "));
    assertEquals("file", FileSavePlugin.safeName(" ... "));
    String longName = FileSavePlugin.safeName("x".repeat(300) + ".pdf");
    assertEquals(120, longName.length());
    assertTrue(longName.endsWith(".pdf"));
    assertEquals(200, FileSavePlugin.safeName("é".repeat(150)).getBytes(StandardCharsets.UTF_8).length);
  }

  @Test
  public void eachPieceHasItsOwnNonceAndAssociatedData() {
    byte[] base = new byte[12];
    base[11] = 1;
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 5}, FileSavePlugin.nonce(base, 0x01020304));
    ByteArrayOutputStream aad = new ByteArrayOutputStream();
    aad.writeBytes("db-att-v2".getBytes(StandardCharsets.US_ASCII));
    aad.writeBytes(new byte[] {0, 0, 0, 5, 1});
    assertArrayEquals(aad.toByteArray(), FileSavePlugin.aad(5, true));
    assertEquals(0, FileSavePlugin.aad(5, false)[13]);
  }

  @Test
  public void linkPreviewsGoOnlyToPublicHttpsSites() throws Exception {
    assertEquals("no preview: https only", error("Link", "fetch", new JSONObject().put("url", "http://example.org/")));
    assertEquals("no preview: only the normal port", error("Link", "fetch", new JSONObject().put("url", "https://example.org:8443/")));
    assertEquals("no preview: no user names in links", error("Link", "fetch", new JSONObject().put("url", "https://me@example.org/")));
    assertEquals("no preview: not a public site", error("Link", "fetch", new JSONObject().put("url", "https://127.0.0.1/")));
    assertEquals("no preview: not a public site", error("Link", "fetch", new JSONObject().put("url", "https://this-machine.test/")));
  }

  @Test
  public void onlyPublicAddressesCount() throws Exception {
    for (String yes : new String[] {"8.8.8.8", "2606:4700::1111"}) assertTrue(yes, LinkPlugin.isPublic(InetAddress.getByName(yes)));
    for (String no : new String[] {"10.1.2.3", "127.0.0.1", "169.254.1.1", "172.16.0.1", "192.168.1.1", "100.64.0.1",
        "192.0.0.8", "198.18.0.1", "224.0.0.1", "0.1.2.3", "::1", "fd00::1", "fe80::1", "2002::1", "2001::1", "2001:db8::1"}) {
      assertFalse(no, LinkPlugin.isPublic(InetAddress.getByName(no)));
    }
  }
}
