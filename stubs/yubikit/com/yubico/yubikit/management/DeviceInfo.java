/*
 * Stand-in for YubiKit's management module (not served by the package registry): the device
 * information a YubiKey's management application reports, as support.DeviceUtil reads it.
 */
package com.yubico.yubikit.management;

import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.Version;

import java.util.EnumMap;
import java.util.Map;

public final class DeviceInfo {
  /** The key's shape, from the low nibble of the form factor byte. */
  public enum FormFactor {
    UNKNOWN, USB_A_KEYCHAIN, USB_A_NANO, USB_C_KEYCHAIN, USB_C_NANO, USB_C_LIGHTNING, USB_A_BIO, USB_C_BIO;

    public static FormFactor valueOf(int code) {
      int i = code & 0x0f;
      return i < values().length ? values()[i] : UNKNOWN;
    }
  }

  /** The applications enabled per transport; null where the key did not say. */
  public static final class Config {
    private final Map<Transport, Integer> enabled;

    public Config(Map<Transport, Integer> enabled) {
      this.enabled = enabled;
    }

    public Integer getEnabledCapabilities(Transport transport) {
      return enabled.get(transport);
    }
  }

  private final Config config;
  private final Integer serialNumber;
  private final Version version;
  private final FormFactor formFactor;
  private final Map<Transport, Integer> supported;

  public DeviceInfo(Config config, Integer serialNumber, Version version, FormFactor formFactor,
      Map<Transport, Integer> supported) {
    this.config = config;
    this.serialNumber = serialNumber;
    this.version = version;
    this.formFactor = formFactor;
    this.supported = new EnumMap<>(supported);
  }

  public Config getConfig() { return config; }

  public Integer getSerialNumber() { return serialNumber; }

  public Version getVersion() { return version; }

  public FormFactor getFormFactor() { return formFactor; }

  public boolean hasTransport(Transport transport) {
    return supported.containsKey(transport);
  }

  public int getSupportedCapabilities(Transport transport) {
    Integer caps = supported.get(transport);
    return caps == null ? 0 : caps;
  }
}
