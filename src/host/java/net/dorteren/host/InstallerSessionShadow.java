package net.dorteren.host;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * The system installer's side of a PackageInstaller session: keeps what the app writes and where
 * it wants the outcome. Robolectric's own session reports an outcome without a status at once;
 * here the host answers (Host.installer), as the installer would.
 */
@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
  public static volatile ByteArrayOutputStream written;
  static volatile IntentSender statusReceiver;

  @Implementation
  @Override
  protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
    written = new ByteArrayOutputStream();
    return written;
  }

  @Implementation
  @Override
  protected void fsync(OutputStream out) {}

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    InstallerSessionShadow.statusReceiver = statusReceiver;
  }
}
