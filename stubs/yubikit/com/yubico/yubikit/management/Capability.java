/*
 * Stand-in for YubiKit's management module (not served by the package registry): the
 * applications a YubiKey can have enabled, each with its bit in the management configuration.
 */
package com.yubico.yubikit.management;

public enum Capability {
  OTP(0x01), U2F(0x02), OPENPGP(0x08), PIV(0x10), OATH(0x20), HSMAUTH(0x100), FIDO2(0x200);

  public final int bit;

  Capability(int bit) {
    this.bit = bit;
  }
}
