/*
 * Checks the YubiKey plugin's detect call with no key attached. start() subscribes to waiting
 * events, sends detect without waiting for its answer, and blocks until a waiting event arrives,
 * so each test begins with detect pending. The tests then check the event's nfc flag, that detect
 * stays unanswered, and that stop or a pause ends it with code cancelled.
 */
package net.dorteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.dorteren.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** YubiKey.detect and stop; no key can be attached here. */
@RunWith(RobolectricTestRunner.class)
public class YubiKeyTest {
  private Host host;
  private String detect;

  @Before
  public void start() throws Exception {
    host = Host.start(null);
    host.listen("YubiKey", "waiting");
    detect = host.send("YubiKey", "detect", new JSONObject());
    host.until(() -> !host.events("YubiKey.waiting").isEmpty(), "no waiting event");
  }

  @Test
  public void detectWaitsOnUsbAndSaysThePhoneHasNoNfc() throws Exception {
    assertFalse(host.events("YubiKey.waiting").get(0).getBoolean("nfc"));
    // A null from await shows detect still had no answer after the 300 wait.
    assertNull(host.await(detect, 300));
  }

  @Test
  public void stopCancelsAPendingDetect() throws Exception {
    assertTrue(host.call("YubiKey", "stop", new JSONObject()).getBoolean("success"));
    assertEquals("cancelled", host.await(detect, 5000).getJSONObject("error").getString("code"));
  }

  @Test
  public void leavingTheAppCancelsAPendingDetect() throws Exception {
    host.lifecycle("pause");
    assertEquals("cancelled", host.await(detect, 5000).getJSONObject("error").getString("code"));
  }
}
