/*
 * Builds a short, cleaned device label from manufacturer and model, and formats it as a user-agent
 * suffix; current feeds the platform's Build values into label.
 */
package ru.elletix.app;

import android.os.Build;

import java.util.Locale;

/**
 * Human-readable phone model. Pure so JVM-testable; Android's
 * {@code MANUFACTURER}/{@code MODEL} are combined, prefixing the brand unless
 * the model already starts with it.
 */
public final class DeviceModel {
    /** Request header name for the model. */
    public static final String HEADER = "X-Elletix-Model";
    /** Marker that precedes the model token in the user-agent. */
    public static final String UA_MARK = " model/";
    static final int MAX = 40;
    private DeviceModel() {}

    /**
     * @return e.g. "Google Pixel 8", "HUAWEI LDN-LX3", or null if both parts
     *         are empty after cleaning. Falls back to the manufacturer alone
     *         when the model is empty; capped at {@link #MAX} characters.
     */
    public static String label(String manufacturer, String model) {
        String m = clean(manufacturer);
        String md = clean(model);
        // The brand is dropped when the model already begins with it, ignoring case: Google +
        // Pixel 8 gives Google Pixel 8, HUAWEI + Huawei P30 gives Huawei P30.
        String out = md.isEmpty() ? m : (m.isEmpty() || md.toLowerCase(Locale.ROOT).startsWith(m.toLowerCase(Locale.ROOT)) ? md : m + " " + md);
        if (!out.isEmpty()) out = Character.toUpperCase(out.charAt(0)) + out.substring(1);
        // Trimmed after cutting, so a cut landing on a space leaves fewer than 40 characters.
        if (out.length() > MAX) out = out.substring(0, MAX).trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * The model-as-UA-token appended to the WebView user-agent (spaces → "_").
     * Null → "" (never emit a bogus token).
     */
    public static String uaTail(String model) {
        // Spaces become underscores so the label stays one token, e.g. Google Pixel 8 becomes "
        // model/Google_Pixel_8".
        return model == null ? "" : (UA_MARK + model.replace(' ', '_'));
    }

    /** This device's model label, or null. */
    public static String current() { return label(Build.MANUFACTURER, Build.MODEL); }

    private static String clean(String s) {
        if (s == null) return "";
        // Characters outside ASCII letters, digits, space, dot, underscore and hyphen become
        // spaces and runs collapse, e.g. "Pixel™  8" becomes "Pixel 8".
        return s.replaceAll("[^A-Za-z0-9 ._-]", " ").replaceAll("\\s+", " ").trim();
    }
}
