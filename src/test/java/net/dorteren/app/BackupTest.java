/*
 * Robolectric tests of the Backup plugin through the bridge: passphrase generation, then export
 * and import flows. Each flow passes through a confirmation dialog, a document picker answered by
 * the test, and the core that restores identity and stored app data. A fresh Host and an empty
 * temp file in the app's cache serve as the backup target.
 */
package net.dorteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.dorteren.host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Backups through the bridge: the phone's confirmation, the file picker and the core. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
  private Host host;
  private Uri file;

  @Before
  public void start() throws Exception {
    host = Host.start(null);
    file = Uri.fromFile(File.createTempFile("backup", ".ttbackup", host.app.getCacheDir()));
  }

  /**
   * Fails the test with the whole answer as its message unless the call succeeded, then returns
   * its "data" object, which may be null.
   */
  private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    JSONObject answer = host.call(plugin, method, options);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.optJSONObject("data");
  }

  /** Export or import: confirmed on the phone, the picker answered with {@code picked}. */
  private JSONObject backup(String method, String passphrase, int result, Uri picked) throws Exception {
    // The call is sent without waiting, because it only completes after the dialog is confirmed
    // and the picker answers.
    String id = host.send("Backup", method, new JSONObject().put("passphrase", passphrase));
    host.press("Continue");
    Intent asked = host.answer(result, picked == null ? null : new Intent().setData(picked));
    // Export must ask to create a document and import must ask to open one.
    assertEquals(method.equals("exportBackup") ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
    // Returns the full answer, success or error, so callers can check error codes.
    return host.await(id, 30_000);
  }

  private String theme() throws Exception {
    return call("Signal", "secureGet", new JSONObject().put("key", "theme")).getString("value");
  }

  @Test
  public void makesAPassphraseOfThirtyDigitsInSixGroups() throws Exception {
    // Six groups of five digits joined by single spaces make thirty digits in all.
    assertTrue(call("Backup", "newPassphrase", new JSONObject()).getString("passphrase").matches("[0-9]{5}( [0-9]{5}){5}"));
  }

  @Test
  public void aBackupRestoresTheIdentityAndTheAppData() throws Exception {
    String key = call("Signal", "createIdentity", new JSONObject().put("preKeyCount", 1)).getString("identityKey");
    call("Signal", "secureSet", new JSONObject().put("key", "theme").put("value", "dark"));
    String passphrase = call("Backup", "newPassphrase", new JSONObject()).getString("passphrase");
    JSONObject exported = backup("exportBackup", passphrase, Activity.RESULT_OK, file);
    assertTrue(exported.toString(), exported.getBoolean("success") && exported.getJSONObject("data").getInt("bytes") > 0);

    // After the export, both the identity and the theme are changed, so a later restore is
    // visible.
    call("Signal", "createIdentity", new JSONObject().put("preKeyCount", 1));
    call("Signal", "secureSet", new JSONObject().put("key", "theme").put("value", "light"));
    String other = call("Backup", "newPassphrase", new JSONObject()).getString("passphrase");
    JSONObject wrong = backup("importBackup", other, Activity.RESULT_OK, file);
    assertEquals("bad_backup", wrong.getJSONObject("error").getString("code"));
    // A wrong passphrase fails with "bad_backup" and must leave the current data untouched, so the
    // theme is still "light".
    assertEquals("light", theme());

    assertTrue(backup("importBackup", passphrase, Activity.RESULT_OK, file).getBoolean("success"));
    assertEquals(key, call("Signal", "identityKey", new JSONObject()).getString("identityKey"));
    // The right passphrase brings back the exported identity key and the "dark" theme.
    assertEquals("dark", theme());
  }

  @Test
  public void aCancelledPickerRejects() throws Exception {
    // The passphrase is never used, because the picker is cancelled.
    JSONObject answer = backup("exportBackup", "12345 67890 12345 67890 12345 67890", Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", answer.getJSONObject("error").getString("code"));
  }

  @Test
  public void cancelOnTheConfirmationOpensNoPicker() throws Exception {
    String id = host.send("Backup", "importBackup", new JSONObject().put("passphrase", "x"));
    host.press("Cancel");
    assertEquals("cancelled", host.await(id, 5000).getJSONObject("error").getString("code"));
    // Cancelling the confirmation must start no activity at all.
    assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
  }
}
