/*
 * Gives the web layer two calls: open hands an http or https link to a browser app, and fetch
 * downloads a page or picture for a link preview on a background thread. Fetches go through one
 * shared OkHttp client whose resolver refuses any host with a non-public address. fetchChecked
 * follows redirects itself so that checkTarget vets each URL before it is requested. A response
 * must be a 200 with a matching content type and is capped in size; it is returned base64-encoded
 * together with the final URL and type.
 */
package net.dorteren.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@CapacitorPlugin(name = "Link")
public class LinkPlugin extends Plugin {
  /**
   * HTML longer than 512 KiB is cut short, and pictures over 3 MiB are refused.
   */
  private static final int MAX_HTML = 512 * 1024;
  private static final int MAX_IMAGE = 3 * 1024 * 1024;
  /**
   * The hop loop runs 0 to 3, so there are at most four requests: the first one plus three
   * redirects.
   */
  private static final int MAX_REDIRECTS = 3;
  private static final int CONNECT_MS = 5000;
  private static final int READ_MS = 8000;

  // Refuses to connect when any resolved address is not on the public internet.
  private static final Dns PUBLIC_ONLY = hostname -> {
    // Throws if any resolved address fails isPublic, even when others pass, so a host with mixed
    // answers is refused outright.
    List<InetAddress> addrs = Dns.SYSTEM.lookup(hostname);
    for (InetAddress a : addrs) if (!isPublic(a)) throw new UnknownHostException("not a public site");
    return addrs;
  };

  /**
   * Redirects are off so that 3xx answers reach fetchChecked. NO_PROXY makes the connection go to
   * the checked address itself, and callTimeout caps the whole call at 13000 ms.
   */
  private static final OkHttpClient HTTP = new OkHttpClient.Builder()
      .dns(PUBLIC_ONLY)
      .proxy(Proxy.NO_PROXY)
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(CONNECT_MS, TimeUnit.MILLISECONDS)
      .readTimeout(READ_MS, TimeUnit.MILLISECONDS)
      .callTimeout(CONNECT_MS + READ_MS, TimeUnit.MILLISECONDS)
      .build();

  @PluginMethod
  public void open(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
    // Links carrying user info, such as a name before @ in the host part, are refused.
    if (!(scheme.equals("https") || scheme.equals("http")) || uri.getHost() == null || uri.getHost().isEmpty()
        || uri.getUserInfo() != null) {
      call.reject("not a web link");
      return;
    }
    // CATEGORY_BROWSABLE restricts the handlers to activities that accept links from a browser.
    Intent action = new Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(action);
      call.resolve();
    } catch (ActivityNotFoundException e) {
      call.reject("no browser on this phone");
    }
  }

  @PluginMethod
  public void fetch(PluginCall call) {
    final String url = call.getString("url", "");
    // Any kind other than "image", including a missing one, means HTML.
    final boolean image = "image".equals(call.getString("kind", "html"));
    // The network work runs off the calling thread, and the call is resolved or rejected from this
    // thread.
    new Thread(() -> {
      try {
        call.resolve(fetchChecked(url, image));
      } catch (Exception e) {
        // When the exception has no message, its class name is used instead.
        call.reject("no preview: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
      }
    }, "link-preview").start();
  }

  // Redirects are followed by hand so every hop passes checkTarget.
  private static JSObject fetchChecked(String start, boolean image) throws Exception {
    String current = start;
    for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
      URL url = new URL(current);
      checkTarget(url);
      Request req = new Request.Builder()
          .url(url)
          .header("User-Agent", "Mozilla/5.0 (compatible; Sampleware link preview)")
          .header("Accept", image ? "image/*" : "text/html,application/xhtml+xml")
          .build();
      try (Response res = HTTP.newCall(req).execute()) {
        int code = res.code();
        if (code >= 300 && code < 400) {
          String location = res.header("Location");
          if (location == null) throw new IllegalStateException("redirect without a target");
          current = new URL(url, location).toString();
          continue;
        }
        // Other statuses, such as 204 or 404, fail here.
        if (code != 200) throw new IllegalStateException("the site answered " + code);
        ResponseBody body = res.body();
        if (body == null) throw new IllegalStateException("empty answer");
        // A missing header becomes "", which fails the type test below.
        String type = res.header("Content-Type", "").toLowerCase(Locale.ROOT);
        boolean shape = image ? type.startsWith("image/") : (type.startsWith("text/html") || type.startsWith("application/xhtml"));
        if (!shape) throw new IllegalStateException("not a " + (image ? "picture" : "web page"));
        // contentLength is -1 when unknown, which passes this check; read still enforces the cap.
        if (image && body.contentLength() > MAX_IMAGE) throw new IllegalStateException("picture too large");
        // The image flag doubles as failTooLarge: pictures over the cap fail, while HTML is
        // truncated.
        byte[] data = read(body.byteStream(), image ? MAX_IMAGE : MAX_HTML, image);
        JSObject out = new JSObject();
        // Reports the URL reached after redirects, not the one asked for.
        out.put("url", url.toString());
        out.put("type", type);
        out.put("body", Base64.encodeToString(data, Base64.NO_WRAP));
        return out;
      }
    }
    throw new IllegalStateException("too many redirects");
  }

  // Reads up to max bytes; beyond that either fails or truncates.
  private static byte[] read(InputStream in, int max, boolean failTooLarge) throws Exception {
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16 * 1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        // With max 524288, 520000 bytes already held and 16384 just read, room is 4288: HTML keeps
        // 4288 more bytes and stops, while an image fails.
        int room = max - out.size();
        if (n > room) {
          if (failTooLarge) throw new IllegalStateException("picture too large");
          out.write(buf, 0, room);
          break;
        }
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    }
  }

  static void checkTarget(URL url) throws Exception {
    if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IllegalStateException("https only");
    if (url.getPort() != -1 && url.getPort() != 443) throw new IllegalStateException("only the normal port");
    if (url.getUserInfo() != null) throw new IllegalStateException("no user names in links");
    String host = url.getHost();
    if (host == null || host.isEmpty() || !host.contains(".")) throw new IllegalStateException("no such site");
    if (host.matches("[0-9.]+") || host.contains(":") || host.startsWith("["))
      throw new IllegalStateException("not a public site");
  }

  static boolean isPublic(InetAddress a) {
    // The library predicates cover the wildcard, loopback, link-local, site-local and multicast
    // addresses before the ranges below.
    if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
        || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
    byte[] b = a.getAddress();
    if (a instanceof Inet4Address) {
      int x = b[0] & 0xff, y = b[1] & 0xff;
      // Refuses a first octet of 0, or of 224 and above.
      if (x == 0 || x >= 224) return false;
      if (x == 100 && y >= 64 && y <= 127) return false;
      if (x == 192 && y == 0 && (b[2] & 0xff) == 0) return false;
      if (x == 198 && (y == 18 || y == 19)) return false;
      return true;
    }
    if (a instanceof Inet6Address) {
      int x = b[0] & 0xff, y = b[1] & 0xff;
      // Refuses a first byte of fc or fd, the fc00::/7 block; the next line refuses anything
      // starting with byte 0.
      if ((x & 0xfe) == 0xfc) return false;
      if (x == 0) return false;
      // Refuses the 2002::/16 block, then 2001:0000::/32 and 2001:0db8::/32.
      if (x == 0x20 && y == 0x02) return false;
      if (x == 0x20 && y == 0x01 && (b[2] & 0xff) == 0 && (b[3] & 0xff) == 0) return false;
      if (x == 0x20 && (b[1] & 0xff) == 0x01 && (b[2] & 0xff) == 0x0d && (b[3] & 0xff) == 0xb8) return false;
      return true;
    }
    // Any other address type counts as not public.
    return false;
  }
}
