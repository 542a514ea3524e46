/*
 * Stand-in for YubiKit's openpgp module (not served by the package registry): selects a key's
 * OpenPGP application and reads its application related data (GET DATA 6E), from which the
 * discretionary data objects give each slot's algorithm attributes (C1..C3) and fingerprint (C5).
 */
package com.yubico.yubikit.openpgp;

import com.yubico.yubikit.core.smartcard.Apdu;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.smartcard.SmartCardProtocol;
import com.yubico.yubikit.core.util.Tlvs;

import java.util.Arrays;
import java.util.Map;

public final class OpenPgpSession {
  private static final int INS_GET_DATA = 0xCA;
  private static final int DO_APPLICATION_RELATED_DATA = 0x6E;
  private static final int TAG_DISCRETIONARY = 0x73;
  private static final int TAG_FINGERPRINTS = 0xC5;
  private static final int FINGERPRINT_LEN = 20;

  private final SmartCardProtocol protocol;

  public OpenPgpSession(SmartCardConnection connection) throws Exception {
    protocol = new SmartCardProtocol(connection);
    protocol.select(AppId.OPENPGP);
  }

  public ApplicationRelatedData getApplicationRelatedData() throws Exception {
    byte[] response = protocol.sendAndReceive(new Apdu(0, INS_GET_DATA, 0, DO_APPLICATION_RELATED_DATA, null));
    return new ApplicationRelatedData(Tlvs.unpackValue(DO_APPLICATION_RELATED_DATA, response));
  }

  /** The data objects inside 6E. */
  public static final class ApplicationRelatedData {
    private final DiscretionaryDataObjects discretionary;

    ApplicationRelatedData(byte[] value) {
      byte[] inner = Tlvs.decodeMap(value).get(TAG_DISCRETIONARY);
      // Some cards list the discretionary objects directly under 6E.
      discretionary = new DiscretionaryDataObjects(Tlvs.decodeMap(inner != null ? inner : value));
    }

    public DiscretionaryDataObjects getDiscretionary() {
      return discretionary;
    }
  }

  /** The data objects inside 73. */
  public static final class DiscretionaryDataObjects {
    private final Map<Integer, byte[]> objects;

    DiscretionaryDataObjects(Map<Integer, byte[]> objects) {
      this.objects = objects;
    }

    /** The slot's 20-byte fingerprint (all zeros for an empty slot), or null. */
    public byte[] getFingerprint(KeyRef key) {
      byte[] all = objects.get(TAG_FINGERPRINTS);
      int from = key.fingerprintIndex * FINGERPRINT_LEN;
      if (all == null || all.length < from + FINGERPRINT_LEN) return null;
      return Arrays.copyOfRange(all, from, from + FINGERPRINT_LEN);
    }

    public AlgorithmAttributes getAlgorithmAttributes(KeyRef key) {
      byte[] attrs = objects.get(key.algorithmTag);
      return attrs == null || attrs.length == 0 ? null : new AlgorithmAttributes(attrs);
    }
  }

  /** A slot's algorithm: RSA with its modulus length, or an elliptic curve by its OID. */
  public static final class AlgorithmAttributes {
    private static final int RSA = 0x01;
    private final byte[] attrs;

    AlgorithmAttributes(byte[] attrs) {
      this.attrs = attrs;
    }

    @Override
    public String toString() {
      if ((attrs[0] & 0xff) == RSA) {
        int nLen = attrs.length >= 3 ? ((attrs[1] & 0xff) << 8) | (attrs[2] & 0xff) : 0;
        return "RsaAttributes{nLen=" + nLen + "}";
      }
      // The OID follows the algorithm id; a trailing import-format byte 0xFF may close it.
      int end = attrs.length > 1 && (attrs[attrs.length - 1] & 0xff) == 0xFF ? attrs.length - 1 : attrs.length;
      OpenPgpCurve curve = OpenPgpCurve.forOid(Arrays.copyOfRange(attrs, 1, end));
      return "EcAttributes{algorithm=" + (attrs[0] & 0xff) + ", curve=" + curve + "}";
    }
  }
}
