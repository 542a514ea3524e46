/*
 * Stand-in for YubiKit's openpgp module (not served by the package registry): the elliptic
 * curves an OpenPGP key slot can hold, by the OID its algorithm attributes carry.
 */
package com.yubico.yubikit.openpgp;

import java.util.Arrays;

public enum OpenPgpCurve {
  SECP256R1("2A8648CE3D030107"),
  SECP256K1("2B8104000A"),
  SECP384R1("2B81040022"),
  SECP521R1("2B81040023"),
  BrainpoolP256R1("2B2403030208010107"),
  BrainpoolP384R1("2B240303020801010B"),
  BrainpoolP512R1("2B240303020801010D"),
  X25519("2B060104019755010501"),
  Ed25519("2B06010401DA470F01");

  private final byte[] oid;

  OpenPgpCurve(String hex) {
    oid = new byte[hex.length() / 2];
    for (int i = 0; i < oid.length; i++) oid[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
  }

  static OpenPgpCurve forOid(byte[] candidate) {
    for (OpenPgpCurve c : values()) if (Arrays.equals(c.oid, candidate)) return c;
    return null;
  }
}
