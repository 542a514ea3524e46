/*
 * Checks start-up through Host and the Console script runner. The first test asks the bridge for
 * each of eleven plugins by name and tests the activity window for FLAG_SECURE. The second writes
 * a JSON-lines script, points the console.script property at it, and captures standard output
 * while Console runs to look for the printed results.
 */
package net.dorteren.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import net.dorteren.host.Console;
import net.dorteren.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void mainActivityStartsTheBridgeWithAllElevenPluginsAndASecureWindow() {
    Host host = Host.start(null);
    for (String name : new String[] {"Signal", "AppIcon", "DeviceAuth", "QrScan", "Background", "Backup",
        "YubiKey", "Update", "Camera", "Link", "FileSave"}) {
      assertNotNull(name, host.activity.getBridge().getPlugin(name));
    }
    // FLAG_SECURE is tested as a single bit, so other window flags may be set too.
    assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }

  @Test
  public void theConsolePlaysThePageFromAScript() throws Exception {
    File script = File.createTempFile("script", ".jsonl");
    // Each line is one call with its options; the empty key on the third line makes the run print
    // a failure as well.
    Files.writeString(script.toPath(), String.join("\n",
        "{\"call\":\"Signal.secureSet\",\"options\":{\"key\":\"theme\",\"value\":\"dark\"}}",
        "{\"call\":\"Signal.secureGet\",\"options\":{\"key\":\"theme\"}}",
        "{\"call\":\"Signal.secureGet\",\"options\":{\"key\":\"\"}}"));
    System.setProperty("console.script", script.getPath());
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output goes to a UTF-8 buffer. The finally block puts System.out back and clears the
    // property even when run throws.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      new Console().run();
    } finally {
      System.setOut(stdout);
      System.clearProperty("console.script");
    }
    String out = printed.toString("UTF-8");
    // A successful call prints as "name: data", and a failure as "name failed: ExceptionClass:
    // message".
    assertTrue(out, out.contains("Signal.secureGet: {\"value\":\"dark\"}"));
    assertTrue(out, out.contains("Signal.secureGet failed: IllegalArgumentException: key is required"));
  }
}
