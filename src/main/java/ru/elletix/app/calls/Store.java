/*
 * Keeps the telephony module's settings in one private SharedPreferences file, always reached
 * through the application context. The device token is stored only in sealed form via Vault and
 * opened on each read. registered() and enabled() are derived from that token, and other classes
 * read and write plain keys through the typed str, num and flag helpers. A random device nonce is
 * created once and kept across clear().
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Настройки телефонии. Токен устройства хранится зашифрованным через Vault,
 * обычные значения — в SharedPreferences.
 */
final class Store {
    private static final String P = "kl_calls";

    private Store() {}

    private static SharedPreferences sp(Context ctx) { return ctx.getApplicationContext().getSharedPreferences(P, Context.MODE_PRIVATE); }

    /** Токен устройства, выданный бэком при регистрации (секрет → Vault). */
    static String token(Context ctx) { return Vault.openString(sp(ctx).getString("tok", null), "pref:tok"); }
    /**
     * A null token is stored as null, which removes the key, so registered() then becomes false.
     */
    static void setToken(Context ctx, String t) { sp(ctx).edit().putString("tok", t == null ? null : Vault.sealString(t, "pref:tok")).apply(); }
    /** Регистрация = токен сохранён и читается. */
    static boolean registered(Context ctx) { return sp(ctx).contains("tok") && token(ctx) != null; }
    /** Включена телефония (мастер‑рубильник) И зарегистрирована. */
    static boolean enabled(Context ctx) { return sp(ctx).getBoolean("on", false) && registered(ctx); }
    static void setEnabled(Context ctx, boolean on) { sp(ctx).edit().putBoolean("on", on).apply(); }

    static String str(Context ctx, String k, String dflt) { return sp(ctx).getString(k, dflt); }
    static void putStr(Context ctx, String k, String v) { sp(ctx).edit().putString(k, v).apply(); }
    static long num(Context ctx, String k, long dflt) { return sp(ctx).getLong(k, dflt); }
    static void putNum(Context ctx, String k, long v) { sp(ctx).edit().putLong(k, v).apply(); }
    static boolean flag(Context ctx, String k, boolean dflt) { return sp(ctx).getBoolean(k, dflt); }
    static void putFlag(Context ctx, String k, boolean v) { sp(ctx).edit().putBoolean(k, v).apply(); }

    /** Момент последнего успешного ответа сервера или регистрации (что позже). */
    static long serverOkAt(Context ctx) { return Math.max(num(ctx, "serverOkAt", 0), num(ctx, "registeredAt", 0)); }

    // ── Область синхронизации контактов ──
    static String scope(Context ctx) { return "booked".equals(str(ctx, "scope", "all")) ? "booked" : "all"; }

    /** Случайный идентификатор устройства (32 hex), создаётся один раз. */
    static synchronized String nonce(Context ctx) {
        // synchronized makes two concurrent first calls return the same value, instead of each one
        // generating and saving its own.
        String n = sp(ctx).getString("nonce", null);
        if (n == null) {
            byte[] b = new byte[16];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            // 16 random bytes, printed as two lowercase hex digits each, give a 32-character
            // string.
            for (byte x : b) sb.append(String.format("%02x", x));
            n = sb.toString();
            sp(ctx).edit().putString("nonce", n).apply();
        }
        return n;
    }

    /** Полная очистка (при разлогине). nonce сохраняем. */
    static void clear(Context ctx) {
        // Read first so that a device without a nonce still gets one, and it survives the wipe.
        String n = nonce(ctx);
        // SharedPreferences applies clear() before the put in the same editor, so the nonce is
        // kept. commit() writes synchronously, unlike the apply() used elsewhere.
        sp(ctx).edit().clear().putString("nonce", n).commit();
    }
}
