/*
 * Tests UpdateRules against fixed inputs. The cases cover how an update URL becomes an origin,
 * which update offers are refused, and how version strings are ordered.
 */
package net.dorteren.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
  /**
   * Sixty-four lowercase hex characters, the length of a SHA-256 digest written in hex.
   */
  private static final String SHA = "0123456789abcdef".repeat(4);

  @Test
  public void theOriginIsHttpsOnly() {
    // The expected origin has its host lowercased and its path dropped, while the explicit port is
    // kept.
    assertEquals("https://updates.example:8443", UpdateRules.origin("https://Updates.Example:8443/some/path"));
    assertNull(UpdateRules.origin("http://updates.example"));
    // A URL with user info is refused even over https.
    assertNull(UpdateRules.origin("https://user@updates.example"));
    assertNull(UpdateRules.origin("not a url"));
  }

  @Test
  public void anOfferIsRefusedForItsPathSizeHashOrVersion() {
    assertNotNull(UpdateRules.offer("1.2.3", 1000, SHA, "/v2/apk/app-1.2.3.apk"));
    assertNull(UpdateRules.offer("1.2.3", 1000, SHA, "/v2/../secret"));
    assertNull(UpdateRules.offer("1.2.3", 1000, SHA, "https://elsewhere/app.apk"));
    assertNull(UpdateRules.offer("1.2.3", 0, SHA, "/app.apk"));
    // 600 MiB is expected to be over the size limit.
    assertNull(UpdateRules.offer("1.2.3", 600L * 1024 * 1024, SHA, "/app.apk"));
    assertNull(UpdateRules.offer("1.2.3", 1000, "abc", "/app.apk"));
    // A pre-release suffix makes the version unacceptable.
    assertNull(UpdateRules.offer("1.2.3-beta", 1000, SHA, "/app.apk"));
    assertNull(UpdateRules.offer("", 1000, SHA, "/app.apk"));
  }

  @Test
  public void versionsCompareByTheirNumbers() {
    // Each part is compared as a number, so 10 beats 9 where a text comparison would not.
    assertTrue(UpdateRules.newer("1.10.0", "1.9.9"));
    assertTrue(UpdateRules.newer("2", "1.99"));
    // A missing trailing part counts as zero, so these are equal and neither is newer.
    assertFalse(UpdateRules.newer("1.0", "1.0.0"));
    assertFalse(UpdateRules.newer("1.0.0", "1.0.1"));
  }
}
