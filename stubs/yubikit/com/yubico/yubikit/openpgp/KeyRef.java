/*
 * Stand-in for YubiKit's openpgp module (not served by the package registry): the OpenPGP key
 * slots, each with its algorithm-attributes tag and its place in the fingerprint list.
 */
package com.yubico.yubikit.openpgp;

public enum KeyRef {
  SIG(0xC1, 0), DEC(0xC2, 1), AUT(0xC3, 2);

  final int algorithmTag;
  final int fingerprintIndex;

  KeyRef(int algorithmTag, int fingerprintIndex) {
    this.algorithmTag = algorithmTag;
    this.fingerprintIndex = fingerprintIndex;
  }
}
