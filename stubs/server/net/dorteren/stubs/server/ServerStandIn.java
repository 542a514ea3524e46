/*
 * Stand-in for the app's server, which this project does not hold: https on this machine with
 * the certificate in stubs/server (server.p12; the app's runs trust trust.p12). It serves
 *  - /v2/ws: the websocket. {"t":"auth","token":...} with its token gets {"t":"ready"}, a wrong
 *    token a close with 4003; every frame it is given goes to each authenticated socket;
 *  - /v2/update: the offer for the APK in its folder (NAME-VERSION.apk), size and SHA-256
 *    computed from the file, and the file itself at /v2/apk/NAME-VERSION.apk;
 *  - /v2/attachments/ID: the file ID in its folder, by Range (206), to the bearer token only.
 * Built on okhttp's MockWebServer. Run it with stubs/server/run; lines typed into it are frames.
 */
package net.dorteren.stubs.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class ServerStandIn {
  private static final Pattern APK = Pattern.compile("[A-Za-z0-9_]+-([0-9][0-9.]*)\\.apk");
  private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-([0-9]+)");
  private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"");

  private final MockWebServer server = new MockWebServer();
  private final File folder;
  private final String token;
  /** Every frame the sockets sent, in order. */
  public final List<String> received = new CopyOnWriteArrayList<>();
  private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

  public ServerStandIn(File folder, String token) {
    this.folder = folder;
    this.token = token;
  }

  /** Starts on {@code port} (0: any free one); returns the origin, https://localhost:PORT. */
  public String start(int port) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(certificate())) {
      keys.load(in, "changeit".toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "changeit".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    server.useHttps(tls.getSocketFactory(), false);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        try {
          return answer(request);
        } catch (Exception e) {
          return new MockResponse().setResponseCode(500);
        }
      }
    });
    server.start(port);
    return "https://localhost:" + server.getPort();
  }

  private static File certificate() {
    String dir = System.getProperty("javax.net.ssl.trustStore");
    return new File(new File(dir).getParentFile(), "server.p12");
  }

  private MockResponse answer(RecordedRequest request) throws Exception {
    String path = request.getPath() == null ? "" : request.getPath();
    if (path.equals("/v2/ws")) return new MockResponse().withWebSocketUpgrade(new Socket());
    if (path.equals("/v2/update")) {
      File apk = apk();
      if (apk == null) return new MockResponse().setResponseCode(404);
      Matcher m = APK.matcher(apk.getName());
      m.matches();
      return new MockResponse().setHeader("Content-Type", "application/json").setBody(
          "{\"version\":\"" + m.group(1) + "\",\"size\":" + apk.length() + ",\"sha256\":\"" + sha256(apk)
              + "\",\"path\":\"/v2/apk/" + apk.getName() + "\"}");
    }
    if (path.startsWith("/v2/apk/")) {
      File f = new File(folder, path.substring("/v2/apk/".length()));
      if (!APK.matcher(f.getName()).matches() || !f.isFile()) return new MockResponse().setResponseCode(404);
      return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
    }
    if (path.startsWith("/v2/attachments/")) {
      if (!("Bearer " + token).equals(request.getHeader("Authorization"))) return new MockResponse().setResponseCode(401);
      String id = path.substring("/v2/attachments/".length());
      File f = new File(folder, id);
      if (!id.matches("[0-9a-fA-F-]{36}") || !f.isFile()) return new MockResponse().setResponseCode(404);
      byte[] all = Files.readAllBytes(f.toPath());
      Matcher r = RANGE.matcher(String.valueOf(request.getHeader("Range")));
      if (!r.matches()) return new MockResponse().setBody(new Buffer().write(all));
      int from = Integer.parseInt(r.group(1)), to = Math.min(Integer.parseInt(r.group(2)), all.length - 1);
      if (from > to) return new MockResponse().setResponseCode(416);
      return new MockResponse().setResponseCode(206)
          .setHeader("Content-Range", "bytes " + from + "-" + to + "/" + all.length)
          .setBody(new Buffer().write(all, from, to - from + 1));
    }
    return new MockResponse().setResponseCode(404);
  }

  private File apk() {
    File[] files = folder.listFiles((d, n) -> APK.matcher(n).matches());
    return files == null || files.length == 0 ? null : files[0];
  }

  private static String sha256(File f) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private final class Socket extends WebSocketListener {
    @Override public void onMessage(WebSocket ws, String text) {
      received.add(text);
      if (!text.contains("\"auth\"")) return;
      Matcher m = TOKEN.matcher(text);
      if (m.find() && m.group(1).equals(token)) {
        sockets.add(ws);
        ws.send("{\"t\":\"ready\"}");
      } else {
        ws.close(4003, "bad token");
      }
    }

    @Override public void onClosing(WebSocket ws, int code, String reason) {
      sockets.remove(ws);
      ws.close(code, null);
    }

    @Override public void onFailure(WebSocket ws, Throwable t, Response response) {
      sockets.remove(ws);
    }
  }

  /** Sends a frame to every authenticated socket; returns how many got it. */
  public int send(String frame) {
    int n = 0;
    for (WebSocket ws : sockets) if (ws.send(frame)) n++;
    return n;
  }

  /** Closes every socket with {@code code} (1001: going away; 4003: a rejected token). */
  public void close(int code) {
    for (WebSocket ws : sockets) ws.close(code, "closed by the server");
    sockets.clear();
  }

  public void stop() throws Exception {
    server.shutdown();
  }

  /** FOLDER TOKEN [PORT]: serves until standard input ends; each line typed is a frame. */
  public static void main(String[] args) throws Exception {
    ServerStandIn s = new ServerStandIn(new File(args[0]), args[1]);
    System.out.println("serving " + args[0] + " at " + s.start(args.length > 2 ? Integer.parseInt(args[2]) : 8443));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (!line.isBlank()) System.out.println("sent to " + s.send(line.trim()) + " socket(s)");
    }
    s.stop();
  }
}
