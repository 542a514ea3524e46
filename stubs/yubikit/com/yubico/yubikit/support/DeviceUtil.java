/*
 * Stand-in for YubiKit's support module (not served by the package registry): reads a YubiKey's
 * device information from its management application over a smart-card connection, and names it.
 */
package com.yubico.yubikit.support;

import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.UsbPid;
import com.yubico.yubikit.core.Version;
import com.yubico.yubikit.core.YubiKeyType;
import com.yubico.yubikit.core.smartcard.Apdu;
import com.yubico.yubikit.core.smartcard.AppId;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.core.smartcard.SmartCardProtocol;
import com.yubico.yubikit.core.util.Tlvs;
import com.yubico.yubikit.management.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceUtil {
  private static final int INS_READ_CONFIG = 0x1D;
  private static final int TAG_USB_SUPPORTED = 0x01, TAG_SERIAL = 0x02, TAG_USB_ENABLED = 0x03,
      TAG_FORM_FACTOR = 0x04, TAG_VERSION = 0x05, TAG_NFC_SUPPORTED = 0x0D, TAG_NFC_ENABLED = 0x0E;

  private DeviceUtil() {}

  /**
   * Selects the management application and reads its configuration: a length byte, then TLVs.
   * The USB product id adds nothing the configuration does not already say.
   */
  public static DeviceInfo readInfo(SmartCardConnection connection, UsbPid pid) throws Exception {
    SmartCardProtocol protocol = new SmartCardProtocol(connection);
    byte[] selected = protocol.select(AppId.MANAGEMENT);
    byte[] response = protocol.sendAndReceive(new Apdu(0, INS_READ_CONFIG, 0, 0, null));
    int length = response.length == 0 ? 0 : Math.min(response[0] & 0xff, response.length - 1);
    Map<Integer, byte[]> tlvs = Tlvs.decodeMap(Arrays.copyOfRange(response, 1, 1 + length));

    Map<Transport, Integer> supported = new EnumMap<>(Transport.class);
    Map<Transport, Integer> enabled = new EnumMap<>(Transport.class);
    put(supported, Transport.USB, tlvs.get(TAG_USB_SUPPORTED));
    put(supported, Transport.NFC, tlvs.get(TAG_NFC_SUPPORTED));
    put(enabled, Transport.USB, tlvs.get(TAG_USB_ENABLED));
    put(enabled, Transport.NFC, tlvs.get(TAG_NFC_ENABLED));
    byte[] serial = tlvs.get(TAG_SERIAL);
    byte[] form = tlvs.get(TAG_FORM_FACTOR);
    byte[] version = tlvs.get(TAG_VERSION);
    return new DeviceInfo(new DeviceInfo.Config(enabled),
        serial == null ? null : (int) number(serial),
        version != null && version.length == 3 ? Version.fromBytes(version) : versionText(selected),
        DeviceInfo.FormFactor.valueOf(form == null || form.length == 0 ? 0 : form[0]),
        supported);
  }

  private static void put(Map<Transport, Integer> map, Transport transport, byte[] value) {
    if (value != null) map.put(transport, (int) number(value));
  }

  private static long number(byte[] bigEndian) {
    long n = 0;
    for (byte b : bigEndian) n = (n << 8) | (b & 0xff);
    return n;
  }

  /** Older keys name their firmware only in the select answer, as text such as "5.2.7". */
  private static Version versionText(byte[] selected) {
    Matcher m = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)")
        .matcher(new String(selected, StandardCharsets.US_ASCII));
    return m.find()
        ? new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
        : new Version(0, 0, 0);
  }

  /** "YubiKey 5C NFC", "YubiKey 5 Nano", "YubiKey Bio" and so on, from the shape and transports. */
  public static String getName(DeviceInfo info, YubiKeyType type) {
    DeviceInfo.FormFactor form = info.getFormFactor();
    if (form == DeviceInfo.FormFactor.USB_A_BIO || form == DeviceInfo.FormFactor.USB_C_BIO) {
      return "YubiKey Bio";
    }
    String name = "YubiKey " + info.getVersion().major;
    switch (form) {
      case USB_A_NANO: name += " Nano"; break;
      case USB_C_KEYCHAIN: name += "C"; break;
      case USB_C_NANO: name += "C Nano"; break;
      case USB_C_LIGHTNING: name += "Ci"; break;
      default: break;
    }
    return info.hasTransport(Transport.NFC) ? name + " NFC" : name;
  }
}
