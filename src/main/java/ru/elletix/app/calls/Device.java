/*
 * Gathers device facts for the server: json bundles the maker, build fields, marketing name,
 * vendor shell and dialer packages. Vendor details come from system properties read by reflection
 * through prop, which turns any failure into an empty string, so lookups degrade to "" or a
 * default instead of throwing. shell tries vendor-specific properties by maker and falls back to
 * plain Android with its release.
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Сведения об устройстве: производитель, оболочка, дайлеры.
 */
final class Device {
    private Device() {}

    /** Системное свойство через android.os.SystemProperties; "" при ошибке. */
    static String prop(String key) {
        try {
            // SystemProperties is read by reflection because it is not in the public SDK; a
            // missing class or method, or a refused call, lands in the catch and gives "".
            Object v = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : v.toString().trim();
        } catch (Throwable t) { return ""; }
    }

    private static boolean harmony() {
        try {
            // This class exists only on some builds; elsewhere Class.forName throws and the result
            // is false.
            Object b = Class.forName("com.huawei.system.BuildEx")
                .getMethod("getOsBrand").invoke(null);
            return b != null && "harmony".equalsIgnoreCase(b.toString());
        } catch (Throwable t) { return false; }
    }

    /** Название и версия оболочки производителя. */
    static String[] shell() {
        String m = Perms.maker();
        // For Huawei and Honor the order is HarmonyOS, then MagicOS, then EMUI; if none match,
        // control falls past the other makers to the Android default.
        if ("huawei".equals(m) || "honor".equals(m)) {
            if (harmony()) return new String[] {
                "HarmonyOS", prop("hw_sc.build.platform.version") };
            String magic = prop("ro.build.version.magic");
            if (!magic.isEmpty()) return new String[] {
                "MagicOS", magic.replaceAll("(?i)^magic(os|ui)?_?", "") };
            String emui = prop("ro.build.version.emui");
            if (!emui.isEmpty()) return new String[] {
                "EMUI", emui.replaceAll("(?i)^emotionui_?", "") };
        }
        if ("xiaomi".equals(m)) {
            String hyper = prop("ro.mi.os.version.name");
            if (!hyper.isEmpty()) return new String[] {
                "HyperOS", hyper.replaceAll("(?i)^os", "") };
            String miui = prop("ro.miui.ui.version.name");
            if (!miui.isEmpty()) return new String[] {
                "MIUI", miui.replaceAll("(?i)^v", "") };
        }
        if ("samsung".equals(m)) {
            // One UI = major*10000 + minor*100.
            String one = prop("ro.build.version.oneui");
            // Only a 5 or 6 digit value is parsed. For example, 60100 gives 60100/10000 = 6 and
            // 60100/100 % 100 = 1, so 6.1.
            if (one.matches("\\d{5,6}")) {
                int v = Integer.parseInt(one);
                return new String[] { "One UI", (v / 10000) + "." + (v / 100 % 100) };
            }
            // Запасной путь: SEM_PLATFORM_INT = 90000 + major*10000 + minor*100.
            try {
                int sem = Build.VERSION.class
                    .getField("SEM_PLATFORM_INT").getInt(null);
                // For example, 150100 gives (150100-90000)/10000 = 6 and 150100 % 10000 / 100 = 1,
                // so 6.1; a value of 90000 or less is ignored.
                if (sem > 90000)
                    return new String[] { "One UI", ((sem - 90000) / 10000)
                        + "." + (sem % 10000 / 100) };
            } catch (Throwable t) {}
            // Samsung always reports One UI, with an empty version when neither source works.
            return new String[] { "One UI", "" };
        }
        if ("realme".equals(m)) {
            String v = prop("ro.build.version.realmeui");
            if (!v.isEmpty()) return new String[] {
                "realme UI", v.replaceAll("(?i)^v", "") };
        }
        if ("oneplus".equals(m)) {
            String oxy = prop("ro.oxygen.version");
            // A OnePlus device without ro.oxygen.version, like a realme device without its own
            // property, falls through to the ColorOS check below.
            if (!oxy.isEmpty()) return new String[] { "OxygenOS",
                oxy };
        }
        // OPPO/OnePlus/realme на ColorOS.
        if ("oppo".equals(m) || "realme".equals(m) || "oneplus".equals(m)) {
            String ver = prop("ro.build.version.opporom");
            if (!ver.isEmpty()) return new String[] { "ColorOS",
                ver.replaceAll("(?i)^v", "") };
        }
        if ("vivo".equals(m)) {
            String disp = prop("ro.vivo.os.build.display.id");
            if (!disp.isEmpty()) return new String[] {
                disp.toLowerCase(Locale.ROOT).contains("origin")
                    ? "OriginOS" : "Funtouch OS",
                prop("ro.vivo.os.version") };
        }
        return new String[] { "Android", Build.VERSION.RELEASE };
    }

    /** Маркетинговое имя модели из свойств производителя; "" если нет. */
    static String marketName() {
        // The first non-empty value of at most 60 characters wins, in this key order; longer
        // values are skipped.
        for (String k : new String[] { "ro.config.marketing_name",
                "ro.product.marketname", "ro.vendor.oplus.market.name",
                "ro.vivo.market.name" }) {
            String v = prop(k);
            if (!v.isEmpty() && v.length() <= 60) return v;
        }
        return "";
    }

    /** Пакет дайлера по умолчанию; "" если не известен. */
    static String defaultDialer(Context c) {
        try {
            TelecomManager tm = (TelecomManager)
                c.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return "";
            String p = tm.getDefaultDialerPackage();
            return p == null ? "" : p;
        } catch (Throwable t) { return ""; }
    }

    /** Пакет системного дайлера (API 29+); иначе "". */
    static String systemDialer(Context c) {
        try {
            TelecomManager tm = (TelecomManager)
                c.getSystemService(Context.TELECOM_SERVICE);
            // getSystemDialerPackage exists only from API 29, so older devices report "".
            if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "";
            String p = tm.getSystemDialerPackage();
            return p == null ? "" : p;
        } catch (Throwable t) { return ""; }
    }

    static JSONObject json(Context c) {
        JSONObject o = new JSONObject();
        // Any exception stops the filling and keeps the fields added so far; the partial object is
        // still returned.
        try {
            String[] sh = shell();
            o.put("maker", Perms.maker());
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("brand", Build.BRAND);
            o.put("model", Build.MODEL);
            o.put("marketName", marketName());
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("release", Build.VERSION.RELEASE);
            o.put("shell", sh[0]);
            o.put("shellVersion", sh[1]);
            o.put("dialerPkg", defaultDialer(c));
            o.put("systemDialerPkg", systemDialer(c));
            o.put("ourDialer", Dialer.ours(c));
        } catch (Exception ignored) {}
        return o;
    }
}
