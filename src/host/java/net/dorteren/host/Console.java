package net.dorteren.host;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The start: runs the app under Robolectric and plays the web page from lines of JSON, read from
 * the file named on the command line or from standard input. See the README for the line format.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
  private static final String SCRIPT = "console.script";
  private static final String END = new String("end of input");

  public static void main(String[] args) {
    if (args.length > 0) System.setProperty(SCRIPT, args[0]);
    Result result = JUnitCore.runClasses(Console.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String path = System.getProperty(SCRIPT);
    Host host = Host.start(System.out);
    System.out.println("app started; reading " + (path == null ? "standard input" : path));
    // Lines are read on their own thread, so the app keeps running (frames, timers) while none comes.
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    InputStream in = path == null ? System.in : new FileInputStream(path);
    Thread reader = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        for (String line; (line = r.readLine()) != null; ) lines.put(line);
      } catch (Exception ignored) {
        // the end of the input, as below
      }
      lines.add(END);
    }, "console-input");
    reader.setDaemon(true);
    reader.start();
    String callbackId = null;
    for (String line; (line = lines.poll(50, TimeUnit.MILLISECONDS)) != END; ) {
      if (line == null) {
        host.idleFor(50);
        continue;
      }
      if (line.isBlank() || line.startsWith("#")) continue;
      try {
        String sent = step(host, new JSONObject(line));
        if (sent != null) callbackId = sent;
      } catch (Exception e) {
        System.out.println("! " + e);
      }
      // An answer that needs nothing more of the host comes within moments.
      if (callbackId != null && host.await(callbackId, 3000) != null) callbackId = null;
      host.idleFor(200);
    }
    host.idleFor(1000);
  }

  /** One line; returns the callback id of a plugin call. */
  private static String step(Host host, JSONObject line) throws Exception {
    if (line.has("call")) {
      String[] target = line.getString("call").split("\\.", 2);
      JSONObject options = line.optJSONObject("options");
      return host.send(target[0], target[1], options == null ? new JSONObject() : options);
    } else if (line.has("listen")) {
      String[] target = line.getString("listen").split("\\.", 2);
      host.listen(target[0], target[1]);
    } else if (line.has("answer")) {
      JSONObject a = line.getJSONObject("answer");
      Intent data = new Intent();
      if (a.has("uri")) data.setData(Uri.parse(a.getString("uri")));
      JSONObject extras = a.optJSONObject("extras");
      if (extras != null) {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
          String k = it.next();
          data.putExtra(k, extras.getString(k));
        }
      }
      if (a.has("photo")) {
        // The camera app writes its picture where the app asked.
        Intent asked = org.robolectric.Shadows.shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        Uri target = asked.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = host.app.getContentResolver().openOutputStream(target)) {
          out.write(Files.readAllBytes(Paths.get(a.getString("photo"))));
        }
      }
      host.answer(a.optInt("result", Activity.RESULT_OK), data);
    } else if (line.has("permission")) {
      host.permission(line.getString("permission"), line.optBoolean("grant", true));
    } else if (line.has("press")) {
      host.press(line.getString("press"));
    } else if (line.has("prompt")) {
      if ("success".equals(line.getString("prompt"))) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
      else ShadowBiometricPrompt.cancelCurrentSession();
      host.pump();
    } else if (line.has("lifecycle")) {
      host.lifecycle(line.getString("lifecycle"));
    } else if (line.has("broadcast")) {
      JSONObject b = line.getJSONObject("broadcast");
      Intent intent = new Intent(b.getString("action"));
      if (b.has("receiver")) intent.setComponent(new ComponentName(host.app, "net.dorteren.app." + b.getString("receiver")));
      JSONObject extras = b.optJSONObject("extras");
      if (extras != null) {
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
          String k = it.next();
          Object v = extras.get(k);
          if (v instanceof Integer) intent.putExtra(k, (int) v);
          else intent.putExtra(k, String.valueOf(v));
        }
      }
      host.broadcast(intent);
    } else if (line.has("installer")) {
      host.installer(line.getInt("installer"));
    } else if (line.has("job")) {
      host.runJob(line.getInt("job"));
    } else if (line.has("wait")) {
      host.idleFor(line.getLong("wait"));
    } else {
      System.out.println("! unknown line: " + line);
    }
    return null;
  }
}
