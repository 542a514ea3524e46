/*
 * Checks the refusals of BackupCodec against a single appdata table with one one-byte entry. A
 * passphrase made of repeated groups is refused by encode, while a fresh passphrase round-trips
 * the value. decode refuses bytes the codec did not make and a file whose byte at index 4 was
 * changed, each with its own message.
 */
package net.dorteren.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The codec's refusals that a restore rests on. */
public class BackupCodecTest {
  private static final Map<String, Map<String, byte[]>> TABLES =
      Collections.singletonMap("appdata", Collections.singletonMap("k", new byte[] {1}));

  @Test
  public void refusesWeakPassphrasesAndFilesItDidNotMake() throws Exception {
    assertThrows(GeneralSecurityException.class, () -> BackupCodec.encode(TABLES, "11111 11111 11111 22222 22222 22222"));

    String passphrase = BackupCodec.newPassphrase();
    byte[] file = BackupCodec.encode(TABLES, passphrase);
    assertEquals(1, BackupCodec.decode(file, passphrase).get("appdata").get("k")[0]);

    // A file the codec did not make is refused as not a backup, even when it is given the right
    // passphrase.
    byte[] other = "PK\3\4 some other kind of file, long enough to be read".getBytes(StandardCharsets.US_ASCII);
    assertEquals("not a DoubleBit backup file",
        assertThrows(BackupCodec.BadBackupException.class, () -> BackupCodec.decode(other, passphrase)).getMessage());
    // Changing only byte 4 to 2 is enough to turn a file that decoded before into the
    // newer-version refusal.
    file[4] = 2;
    assertEquals("backup was made by a newer version of the app",
        assertThrows(BackupCodec.BadBackupException.class, () -> BackupCodec.decode(file, passphrase)).getMessage());
  }
}
