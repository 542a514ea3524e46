/*
 * Exposes a Capacitor plugin that waits for a YubiKey on NFC or USB and resolves a JavaScript
 * promise with the key's model, firmware, serial, transports and enabled applications. detect
 * starts both discoveries on the UI thread and keeps the call in pending. The first device
 * callback claims the handled flag, and onDevice reads the key over a smart-card connection,
 * adding OpenPGP signing-slot details when that applet is enabled. finish, stop and handleOnPause
 * each stop discovery and settle pending, and detect rejects any earlier call, so at most one
 * promise waits at a time.
 */
package net.dorteren.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.yubico.yubikit.android.YubiKitManager;
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration;
import com.yubico.yubikit.android.transport.nfc.NfcNotAvailable;
import com.yubico.yubikit.android.transport.usb.UsbConfiguration;
import com.yubico.yubikit.android.transport.usb.UsbYubiKeyDevice;
import com.yubico.yubikit.core.Transport;
import com.yubico.yubikit.core.YubiKeyDevice;
import com.yubico.yubikit.core.smartcard.SmartCardConnection;
import com.yubico.yubikit.management.Capability;
import com.yubico.yubikit.management.DeviceInfo;
import com.yubico.yubikit.openpgp.KeyRef;
import com.yubico.yubikit.openpgp.OpenPgpCurve;
import com.yubico.yubikit.openpgp.OpenPgpSession;
import com.yubico.yubikit.support.DeviceUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects a YubiKey over NFC or USB and reports what it is: device facts,
 * enabled applications and, when OpenPGP is on, the signing slot's fingerprint
 * and algorithm.
 */
@CapacitorPlugin(name = "YubiKey")
public class YubiKeyPlugin extends Plugin {

    /**
     * Created on first use by manager(); stopDiscovery returns early while it is still null, since
     * no discovery can have been started yet.
     */
    private YubiKitManager manager;
    /**
     * The promise waiting for a key; each path that settles it also sets the field to null, so it
     * is settled only once.
     */
    private PluginCall pending;
    /**
     * Claimed by the first device callback after each detect, so a later callback from the other
     * transport or a second tap returns early.
     */
    private final AtomicBoolean handled = new AtomicBoolean(false);

    private YubiKitManager manager() {
        if (manager == null) manager = new YubiKitManager(getContext());
        return manager;
    }

    @PluginMethod(returnType = PluginMethod.RETURN_PROMISE)
    public void detect(PluginCall call) {
        // Stopping the old discovery and rejecting the previous call first keeps one discovery
        // session and one waiting promise at a time.
        stopDiscovery();
        if (pending != null) pending.reject("cancelled", "cancelled");
        pending = call;
        handled.set(false);
        // A one-element array because the UI-thread lambda may only capture effectively final
        // locals but must record that NFC is unavailable.
        final boolean[] nfcOn = new boolean[] { true };
        // stopDiscovery also goes through runOnUiThread, so the stop for an earlier session runs
        // before this start.
        getActivity().runOnUiThread(() -> {
            try {
                // NFC discovery gives up after 15 000 ms; USB discovery below has no timeout and
                // starts whether or not NFC is available.
                manager().startNfcDiscovery(
                    new NfcConfiguration().timeout(15_000), getActivity(), this::onDevice);
            } catch (NfcNotAvailable unused) {
                nfcOn[0] = false;
            }
            manager().startUsbDiscovery(new UsbConfiguration(), this::onDevice);
            JSObject status = new JSObject();
            status.put("nfc", nfcOn[0]);
            // Tells listeners that discovery is running and whether NFC could be used, e.g.
            // {"nfc": false} when startNfcDiscovery threw NfcNotAvailable.
            notifyListeners("waiting", status);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopDiscovery();
        if (pending != null) {
            pending.reject("cancelled", "cancelled");
            pending = null;
        }
        call.resolve();
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Leaving the foreground stops both transports and rejects the waiting promise as
        // cancelled, as stop does, but there is no call to resolve.
        stopDiscovery();
        if (pending != null) {
            pending.reject("cancelled", "cancelled");
            pending = null;
        }
    }

    private void stopDiscovery() {
        if (manager == null) return;
        getActivity().runOnUiThread(() -> {
            manager.stopNfcDiscovery(getActivity());
            manager.stopUsbDiscovery();
        });
    }

    private void onDevice(YubiKeyDevice device) {
        if (!handled.compareAndSet(false, true)) return;
        // Everything below is read over a smart-card connection; without one the key can't be read.
        if (!device.supportsConnection(SmartCardConnection.class)) {
            finish(null, "this key has no smart-card interface enabled; DoubleBit can't read it");
            return;
        }
        // getValue throws when the connection could not be opened; that exception reaches the
        // catch below and rejects the promise.
        device.requestConnection(SmartCardConnection.class, result -> {
            try (SmartCardConnection connection = result.getValue()) {
                boolean overUsb = device instanceof UsbYubiKeyDevice;
                // Only USB devices pass their product id; NFC devices pass null.
                DeviceInfo info = DeviceUtil.readInfo(connection,
                    overUsb ? ((UsbYubiKeyDevice) device).getPid() : null);
                JSObject out = new JSObject();
                out.put("name", DeviceUtil.getName(info, null));
                out.put("firmware", info.getVersion().toString());
                out.put("serial", info.getSerialNumber());
                out.put("formFactor", info.getFormFactor().name());
                out.put("connectedVia", overUsb ? "usb" : "nfc");
                out.put("hasNfc", info.hasTransport(Transport.NFC));
                out.put("hasUsb", info.hasTransport(Transport.USB));
                // The mask is taken for the transport in use, so an applet enabled over USB but
                // disabled over NFC reads as off when the key is tapped.
                int caps = enabledCapabilities(info, overUsb ? Transport.USB : Transport.NFC);
                // Each flag tests one bit, e.g. a mask with only the OPENPGP bit set gives openpgp
                // true and the other four false.
                out.put("fido2", (caps & Capability.FIDO2.bit) != 0);
                out.put("openpgp", (caps & Capability.OPENPGP.bit) != 0);
                out.put("piv", (caps & Capability.PIV.bit) != 0);
                out.put("otp", (caps & Capability.OTP.bit) != 0);
                out.put("oath", (caps & Capability.OATH.bit) != 0);
                // Describe the OpenPGP signing slot when the applet is on; errors there
                // are reported in the result instead of failing the whole read.
                if ((caps & Capability.OPENPGP.bit) != 0) {
                    readOpenPgp(connection, out);
                }
                finish(out, null);
            } catch (Exception e) {
                finish(null, "couldn't read the key: " + e.getMessage()
                    + ". hold it still against the phone and try again");
            }
        });
    }

    private static int enabledCapabilities(DeviceInfo info, Transport transport) {
        // Prefers the configured enabled set for the transport and falls back to the supported set
        // when the config returns null for it.
        Integer c = info.getConfig().getEnabledCapabilities(transport);
        return c != null ? c : info.getSupportedCapabilities(transport);
    }

    /** Adds whether the signing slot holds a key and, if so, its fingerprint and algorithm. */
    private static void readOpenPgp(SmartCardConnection connection, JSObject out) {
        try {
            OpenPgpSession session = new OpenPgpSession(connection);
            byte[] fp = session.getApplicationRelatedData().getDiscretionary().getFingerprint(KeyRef.SIG);
            boolean hasKey = false;
            // A null fingerprint, or one with no nonzero byte, is reported as no signing key and
            // nothing more is added.
            if (fp != null)
                for (byte b : fp)
                    if (b != 0) hasKey = true;
            out.put("openpgpSigningKey", hasKey);
            if (!hasKey) return;
            StringBuilder hex = new StringBuilder();
            // Two uppercase hex digits per byte, so bytes 0x0A, 0xFF become "0AFF".
            for (byte b : fp) hex.append(String.format("%02X", b));
            out.put("openpgpFingerprint", hex.toString());
            out.put("openpgpAlgorithm", algorithmName(
                session.getApplicationRelatedData().getDiscretionary().getAlgorithmAttributes(KeyRef.SIG)));
        } catch (Exception e) {
            // A failure here only marks the slot as keyless and records the message; the device
            // facts already in out are kept and the read still resolves.
            out.put("openpgpSigningKey", false);
            out.put("openpgpError", String.valueOf(e.getMessage()));
        }
    }

    /** A short name for the slot's algorithm ("RSA 2048", "Ed25519", ...). */
    private static String algorithmName(Object attrs) {
        // Works on the attributes' string form: a curve name anywhere in it wins, then an nLen
        // value, so text containing nLen=2048 gives "RSA 2048"; otherwise a leading Rsa or Ec
        // gives a bare family name, and anything else gives "unknown".
        String s = String.valueOf(attrs);
        for (OpenPgpCurve c : OpenPgpCurve.values()) if (s.contains(c.name())) return c.name();
        Matcher m = Pattern.compile("nLen=([0-9]+)").matcher(s);
        if (m.find()) return "RSA " + m.group(1);
        if (s.startsWith("Rsa")) return "RSA";
        if (s.startsWith("Ec")) return "ECC";
        return "unknown";
    }

    private void finish(JSObject result, String error) {
        stopDiscovery();
        // Cleared before settling so a later stop or pause finds nothing to reject.
        PluginCall call = pending;
        pending = null;
        if (call == null) return;
        // A null result means failure: the error text becomes the rejection message, with "error"
        // as the code.
        if (result != null) call.resolve(result);
        else call.reject(error, "error");
    }
}
