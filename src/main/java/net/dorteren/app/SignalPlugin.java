package net.dorteren.app;

import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

@CapacitorPlugin(name = "Signal")
public class SignalPlugin extends Plugin {

    // How long after authorizeErase() a wipe() is still honored without a new prompt (ms).
    private static final long ERASE_OK_MS = 10 * 60 * 1000;
    /**
     * A value of 0 means disarmed, because now - 0 always exceeds ERASE_OK_MS. It is static so
     * every instance in the process shares one arming. It is volatile because the prompt callback
     * writes it and a core worker reads it.
     */
    private static volatile long eraseAllowedAt = 0;

    // Keystore-backed key-value store for small app settings.
    private KeystoreKv appData;

    @Override
    public void load() {
        try {
            // If the store can't be opened, load fails outright. Otherwise the secure* methods and
            // erase() would run with a null appData.
            appData = KeystoreKv.of(getContext(), "appdata");
        } catch (Exception e) {
            throw new IllegalStateException("secure storage unavailable", e);
        }
    }

    // Maps a core result onto the plugin call: JSON objects are resolved as-is,
    // anything else resolves empty; core errors reject with their plain message.
    private static SignalCore.Answer to(PluginCall call) {
        return new SignalCore.Answer() {
            @Override public void ok(Object result) {
                if (result instanceof JSONObject) {
                    // A conversion failure goes through failed(), so the call is never left
                    // pending.
                    try { call.resolve(JSObject.fromJSONObject((JSONObject) result)); }
                    catch (Exception e) { failed(e); }
                } else {
                    call.resolve();
                }
            }
            @Override public void failed(Exception e) {
                String ex = e.getMessage() != null ? e.getMessage() : "error";
                if (e instanceof SignalCore.CoreException) {
                    // CoreException messages reach the page unchanged. Any other exception gets
                    // its class name as a message prefix and as the reject code.
                    call.reject(ex);
                } else {
                    call.reject(e.getClass().getSimpleName() + ": " + ex, e.getClass().getSimpleName(), e);
                }
            }
        };
    }

    private void core(PluginCall call, String op) {
        // The arguments are read on the calling thread, before the work moves to a core worker.
        final JSONObject args = call.getData();
        SignalCore.submit(getContext(), () -> SignalCore.call(op, args), to(call));
    }

    @PluginMethod public void hasIdentity(PluginCall call) { core(call, "hasIdentity"); }
    @PluginMethod public void identityKey(PluginCall call) { core(call, "identityKey"); }
    @PluginMethod public void createIdentity(PluginCall call) { core(call, "createIdentity"); }
    @PluginMethod public void setAccountId(PluginCall call) { core(call, "setAccountId"); }
    @PluginMethod public void generatePreKeys(PluginCall call) { core(call, "generatePreKeys"); }
    @PluginMethod public void hasSession(PluginCall call) { core(call, "hasSession"); }
    @PluginMethod public void processBundle(PluginCall call) { core(call, "processBundle"); }
    @PluginMethod public void encrypt(PluginCall call) { core(call, "encrypt"); }
    @PluginMethod public void decrypt(PluginCall call) { core(call, "decrypt"); }
    @PluginMethod public void inboxList(PluginCall call) { core(call, "inboxList"); }
    @PluginMethod public void inboxDone(PluginCall call) { core(call, "inboxDone"); }

    @PluginMethod public void safetyNumber(PluginCall call) { core(call, "safetyNumber"); }
    @PluginMethod public void remoteIdentity(PluginCall call) { core(call, "remoteIdentity"); }
    @PluginMethod public void verifyScanned(PluginCall call) { core(call, "verifyScanned"); }
    @PluginMethod public void acknowledgeIdentity(PluginCall call) { core(call, "acknowledgeIdentity"); }

    // sealProvisioning is not a plain core() pass-through: it hands over our
    // identity, so two checks must pass, behind one prompt:
    //   1. the target must match the last scanned link key, and
    //   2. the user must confirm on the phone.
    @PluginMethod public void sealProvisioning(PluginCall call) {
        // A null here means nothing has been scanned, and the call is rejected. The check runs
        // before the prompt, so the user is never asked to approve a mismatched target.
        String scanned = QrScanPlugin.recentLinkKey();
        String target = call.getString("publicKey", "");
        if (scanned == null || !scanned.equals(target)) {
            call.reject("scan the computer's QR code again", "error");
            return;
        }
        PhoneLock.confirm(this, "Link a new device?", "It will get your identity and see new messages", new PhoneLock.Result() {
            @Override public void allowed() {
                JSONObject args = call.getData();
                SignalCore.submit(getContext(), () -> SignalCore.sealProvisioning(args), to(call));
            }
            @Override public void refused(String msg, String code) {
                call.reject("cancelled".equals(code) ? "linking cancelled" : msg, code);
            }
        });
    }

    // Confirms an erase on the phone and arms wipe() for ERASE_OK_MS.
    @PluginMethod public void authorizeErase(PluginCall call) {
        PhoneLock.confirm(this, "Erase DoubleBit on this phone?", "Your keys and chats will be deleted", new PhoneLock.Result() {
            // Arms wipe() for ERASE_OK_MS from this moment.
            @Override public void allowed() { eraseAllowedAt = System.currentTimeMillis(); call.resolve(); }
            @Override public void refused(String msg, String code) {
                call.reject("cancelled".equals(code) ? "reset cancelled" : msg, code);
            }
        });
    }

    // Erases everything on this phone. A registered device needs either a recent
    // authorizeErase() or a confirmation on the phone; an unregistered one is
    // erased directly.
    @PluginMethod public void wipe(PluginCall call) {
        final android.content.Context app = getContext().getApplicationContext();
        // registered() runs on a core worker. The application context is captured because erase()
        // later uses it on that worker too.
        SignalCore.submit(app, SignalCore::registered, new SignalCore.Answer() {
            @Override public void ok(Object result) {
                boolean linked = Boolean.TRUE.equals(result);
                // For example, arming at t and calling wipe() at t + 9 min passes, but at t + 11
                // min it prompts again.
                boolean authorized = System.currentTimeMillis() - eraseAllowedAt < ERASE_OK_MS;
                if (linked && !authorized) {
                    PhoneLock.confirm(SignalPlugin.this, "Erase DoubleBit on this phone?", "Your keys and chats will be deleted", new PhoneLock.Result() {
                        // The arming was 0 or expired on this path, so there is nothing to
                        // consume.
                        @Override public void allowed() { erase(app, call); }
                        @Override public void refused(String msg, String code) {
                            call.reject("cancelled".equals(code) ? "reset cancelled" : msg, code);
                        }
                    });
                } else {
                    // Unregistered or freshly authorized: proceed (one-shot) without a prompt.
                    eraseAllowedAt = 0;
                    erase(app, call);
                }
            }
            @Override public void failed(Exception e) {
                // registered() could not be read: a live authorization is consumed,
                // otherwise the user has to confirm on the phone.
                if (System.currentTimeMillis() - eraseAllowedAt < ERASE_OK_MS) {
                    eraseAllowedAt = 0;
                    erase(app, call);
                    return;
                }
                PhoneLock.confirm(SignalPlugin.this, "Erase DoubleBit on this phone?", "Your keys and chats will be deleted", new PhoneLock.Result() {
                    @Override public void allowed() { erase(app, call); }
                    @Override public void refused(String msg, String code) {
                        call.reject("cancelled".equals(code) ? "reset cancelled" : msg, code);
                    }
                });
            }
        });
    }

    // Runs on a core worker. Wipes the core data, then the app settings; the
    // settings are cleared even when the core wipe fails.
    private void erase(final android.content.Context app, final PluginCall call) {
        // Failures reach the page through to(call). The wrapped IllegalStateException is not a
        // CoreException, so its message arrives prefixed with its class name.
        SignalCore.submitRaw(() -> {
            try {
                SignalCore.wipeEverything(app);
            } catch (Exception e) {
                // The settings are cleared before rethrowing, so a failed core wipe doesn't leave
                // them behind.
                appData.removePrefix("");
                throw new IllegalStateException("the chats were erased, but " + e.getMessage(), e);
            }
            appData.removePrefix("");
            return null;
        }, to(call));
    }

    // --- General secure key-value storage ------

    private static JSObject value(Object v) {
        JSObject out = new JSObject();
        out.put("value", v);
        return out;
    }

    /**
     * Uses the exception class name as the reject code. For example, a bad key yields
     * "IllegalArgumentException: key is required".
     */
    private void fail(PluginCall call, Exception e) {
        String name = e.getClass().getSimpleName();
        call.reject(name + ": " + (e.getMessage() != null ? e.getMessage() : "error"), name, e);
    }

    /**
     * Null, empty and over-200-character keys all get the same message. Callers route the
     * exception through fail().
     */
    private static String checkKey(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty() || key.length() > 200)
            throw new IllegalArgumentException("key is required");
        return key;
    }

    @PluginMethod public void secureGet(PluginCall call) {
        try {
            // A missing entry resolves { value: null } instead of rejecting.
            byte[] v = appData.get(checkKey(call));
            call.resolve(value(v == null ? JSONObject.NULL : new String(v, StandardCharsets.UTF_8)));
        } catch (Exception e) { fail(call, e); }
    }

    @PluginMethod public void secureSet(PluginCall call) {
        try {
            // A missing value is stored as zero bytes, so a later secureGet returns "" rather than
            // null.
            appData.put(checkKey(call), call.getString("value", "").getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (Exception e) { fail(call, e); }
    }

    @PluginMethod public void secureRemove(PluginCall call) {
        try { appData.remove(checkKey(call)); call.resolve(); }
        catch (Exception e) { fail(call, e); }
    }

    // FLAG_SECURE follows "on", but stays off while CoreProof is enabled.
    @PluginMethod public void setSecureScreen(PluginCall call) {
        // "on" defaults to true, so an absent flag turns protection on unless CoreProof is
        // enabled.
        boolean secure = Boolean.TRUE.equals(call.getBoolean("on", true))
                && !CoreProof.enabled(getContext());
        // Window flags have to change on the UI thread. The call resolves only after the flag is
        // applied.
        getActivity().runOnUiThread(() -> {
            if (secure) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            call.resolve();
        });
    }

}
