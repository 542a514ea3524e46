package net.dorteren.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Alternate launcher icons and the in-app accent colour. Each icon is a
 * launcher alias component. The picked icon is stored and switched on the
 * next app start (see applyPending).
 */
@CapacitorPlugin(name = "AppIcon")
public class IconPlugin extends Plugin {

    // The named icons plus the whole hue wheel: one alias per 15°
    // (h000..h345, 24 colours).
    private static final List<String> VARIANTS;
    static {
        List<String> v = new ArrayList<>(Arrays.asList(
            "green", "amber", "cyan", "mono", "lock"
        ));
        // 0 to 345 in steps of 15 gives 24 entries, zero-padded to three digits: "h000", "h015" …
        // "h345".
        for (int h = 0; h < 360; h += 15) v.add(String.format(Locale.ROOT, "h%03d", h));
        VARIANTS = Collections.unmodifiableList(v);
    }
    private static final String PREFS = "tt-look";
    private static final String KEY_PENDING = "pendingIcon";
    private static final String KEY_ACCENT = "accent";
    private static final String KEY_COLOR = "color";
    // Accent presets accepted by setAccent.
    private static final List<String> ACCENTS =
        Arrays.asList("green", "amber", "cyan", "white", "custom");

    // The accent colour for the in-app UI, as stored by setAccent.
    static int accentColor(Context ctx) {
        SharedPreferences sp =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing stored the accent is white.
        switch (sp.getString(KEY_ACCENT, "white")) {
            case "green": return 0xFF39FF14;
            case "amber": return 0xFFFFB000;
            case "cyan":  return 0xFF22D3EE;
            case "custom": {
                String hex = sp.getString(KEY_COLOR, "");
                if (hex.matches("#[0-9A-Fa-f]{6}")) {
                    // "#1A2B3C" parses to 0x1A2B3C, and ORing in 0xFF000000 makes it opaque:
                    // 0xFF1A2B3C.
                    return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
                }
                return 0xFFB8B8B8; // custom colour missing/invalid → grey
            }
            default:      return 0xFFF2F2F2; // white (and anything unknown)
        }
    }

    /** Switch the in-app accent to a preset (white/green/amber/cyan) or a
     *  custom #RRGGBB hex; applies immediately, then AlertService.recolour. */
    @PluginMethod
    public void setAccent(PluginCall call) {
        String accent = call.getString("accent", "");
        if (!ACCENTS.contains(accent)) { call.reject("unknown colour"); return; }
        String color = call.getString("color", "");
        if ("custom".equals(accent) && !color.matches("#[0-9A-Fa-f]{6}")) {
            call.reject("custom needs a #RRGGBB colour"); return;
        }
        // The colour is stored for presets too, possibly as "", but accentColor reads it only
        // under "custom".
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ACCENT, accent).putString(KEY_COLOR, color)
            .commit(); // synchronous, before the recolour below
        AlertService.recolour(getContext());
        call.resolve();
    }

    // Launcher alias for a variant: "net.dorteren.app.Launcher" + the
    // capitalised variant name.
    private static ComponentName alias(Context c, String variant) {
        // "h015" becomes LauncherH015 and "mono" becomes LauncherMono, so each variant needs an
        // alias of exactly that class name in this package.
        return new ComponentName(c.getPackageName(),
            "net.dorteren.app.Launcher" +
            (Character.toUpperCase(variant.charAt(0)) + variant.substring(1)));
    }

    // In the DEFAULT state only Mono counts as enabled.
    private static boolean isEnabled(Context c, PackageManager pm, String v) {
        int s = pm.getComponentEnabledSetting(alias(c, v));
        // An alias never switched by this code counts as enabled only for "mono".
        if (s == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) return v.equals("mono");
        return s == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @PluginMethod
    public void set(PluginCall call) {
        String variant = call.getString("variant", "mono");
        // With no variant given, the pick is "mono".
        if (!VARIANTS.contains(variant)) { call.reject("unknown icon variant"); return; }
        // Just record the pick — the swap happens on next launch (applyPending).
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING, variant).apply();
        call.resolve();
    }

    /** If a pick is pending, enable its alias and disable the others. */
    static void applyPending(Context ctx) {
        SharedPreferences sp =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pick = sp.getString(KEY_PENDING, null);
        if (pick == null) return;
        // The pick is removed before it is checked, so an unknown pick is dropped once rather than
        // retried on every start.
        sp.edit().remove(KEY_PENDING).apply(); // consume once
        if (!VARIANTS.contains(pick)) return;
        PackageManager pm = ctx.getPackageManager();
        // Returning here leaves the other aliases as they are.
        if (isEnabled(ctx, pm, pick)) return; // already on this icon
        // The new alias is enabled before the others are disabled, so at no step are all aliases
        // off.
        pm.setComponentEnabledSetting(alias(ctx, pick),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP);
        for (String v : VARIANTS) {
            if (v.equals(pick)) continue;
            pm.setComponentEnabledSetting(alias(ctx, v),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        }
    }
}
