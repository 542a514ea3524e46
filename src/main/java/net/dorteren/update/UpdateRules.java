package net.dorteren.update;

import java.net.URI;
import java.util.Locale;

/**
 * What the updater accepts from the page or the server: the server's origin and the details of
 * an offered update. Anything that doesn't pass gives null.
 */
public final class UpdateRules {
  /** Larger than any real build of the app. */
  private static final long MAX_APK_BYTES = 512L * 1024 * 1024;

  private UpdateRules() {}

  /** An offered update, checked: the version, the APK's size and SHA-256, and its path on the server. */
  public static final class Offer {
    public final String version;
    public final long size;
    public final String sha256;
    public final String path;

    private Offer(String version, long size, String sha256, String path) {
      this.version = version;
      this.size = size;
      this.sha256 = sha256;
      this.path = path;
    }
  }

  /** "https://host[:port]" of an https server address, or null for anything else. */
  public static String origin(String server) {
    try {
      URI uri = new URI(server.trim());
      String host = uri.getHost();
      if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || host.isEmpty()
          || uri.getUserInfo() != null) {
        return null;
      }
      return "https://" + host.toLowerCase(Locale.ROOT) + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * The offer, or null when a detail is off: a version of one to four dotted numbers, a size
   * from 1 byte to 512 MiB, a SHA-256 of 64 hex digits, and an absolute path of plain name
   * characters that never steps up a folder.
   */
  public static Offer offer(String version, long size, String sha256, String path) {
    if (version == null || !version.matches("[0-9]{1,6}(\\.[0-9]{1,6}){0,3}")) return null;
    if (size <= 0 || size > MAX_APK_BYTES) return null;
    if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) return null;
    if (path == null || !path.matches("/[A-Za-z0-9._~/-]{1,200}") || path.contains("..") || path.contains("//")) {
      return null;
    }
    return new Offer(version, size, sha256.toLowerCase(Locale.ROOT), path);
  }

  /** Whether dotted version {@code candidate} is above {@code installed}; missing parts count as 0. */
  public static boolean newer(String candidate, String installed) {
    String[] a = candidate.split("\\."), b = installed.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
      if (x != y) return x > y;
    }
    return false;
  }

  private static long number(String part) {
    try {
      return Long.parseLong(part.replaceAll("[^0-9].*$", ""));
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
