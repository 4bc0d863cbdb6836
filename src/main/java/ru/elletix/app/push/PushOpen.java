/*
 * Turns launch intents into in-app paths and controls the Android 13 notification permission
 * request. fromIntent checks three sources in a fixed order (security-login push, push with a url,
 * App Link VIEW) and strips the consumed extras or data, so handling the same intent again gives
 * null. inCabinet accepts only logged-in cabinet pages: exact https origin, not the home page, not
 * a public prefix, and a PushReg session present. PushCheck relies on it and on the askedNotif
 * flag that maybeAsk writes.
 */
package ru.elletix.app.push;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ru.elletix.app.calls.Nav;

public final class PushOpen {

    /**
     * Request code passed to requestPermissions, returned in the activity's permission result
     * callback.
     */
    public static final int REQ_NOTIFICATIONS = 7143;

    /**
     * Matched with startsWith, so "/login" also covers "/login/x" and "/loginx", while "/o/" needs
     * the slash.
     */
    private static final String[] PUBLIC_PREFIXES = {
            "/login", "/auth", "/register", "/signup", "/forgot", "/reset", "/recover",
            "/offline", "/o/", "/blocked", "/consent", "/privacy", "/terms", "/oferta",
            "/hi/", "/k/"
    };

    private PushOpen() {
    }

    /** Путь из пуша или App Link; использованные данные из интента убираются.
     *  null — обычный запуск. */
    public static String fromIntent(Intent i) {
        if (i == null) return null;
        try {
            // Пуш о входе: путь строится из токена в "nm".
            if (i.hasExtra("google.message_id")
                    && "security_login".equals(i.getStringExtra("kind"))
                    && PushPaths.securityToken(i.getStringExtra("nm")) != null) {
                String path = PushPaths.securityPath(i.getStringExtra("nm"));
                // nm, ok and url are all removed, so the generic url branch below cannot fire
                // later for the same intent.
                i.removeExtra("nm");
                i.removeExtra("ok");
                i.removeExtra("url");
                return path;
            }
            if (i.hasExtra("google.message_id") && i.hasExtra("url")) {
                String path = PushPaths.safe(i.getStringExtra("url"));
                i.removeExtra("url");
                return path;
            }
            if (Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString() != null) {
                String path = PushPaths.appLink(i.getDataString());
                // Data is cleared and the action switched to MAIN, so reading the same intent
                // again treats it as a normal launch.
                i.setData(null);
                i.setAction(Intent.ACTION_MAIN);
                return path;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static boolean inCabinet(String url) {
        if (url == null || !url.startsWith("https://crm.example/")) return false;
        String path = url.substring(Nav.SITE.length());
        // The bare home page, with or without a query, is not part of the cabinet.
        if (path.equals("/") || path.startsWith("/?")) return false;
        for (String prefix : PUBLIC_PREFIXES) {
            if (path.startsWith(prefix)) return false;
        }
        return PushReg.session() != null;
    }

    /** Android 13+: разрешение на уведомления спрашиваем один раз, только в кабинете. */
    public static boolean maybeAsk(Activity a, String url, boolean busy) {
        // Below TIRAMISU there is no runtime notification permission, so the request is never
        // made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || a == null || busy) return false;
        if (!inCabinet(url)) return false;
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return false;
        SharedPreferences p = a.getSharedPreferences("kl_push", Context.MODE_PRIVATE);
        if (p.getBoolean("askedNotif", false)) return false;
        // askedNotif is stored before the request, so even a request that throws is never
        // repeated, and PushCheck can start its checks.
        p.edit().putBoolean("askedNotif", true).apply();
        try {
            ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQ_NOTIFICATIONS);
            // true only means the system request was issued; the answer arrives later with
            // REQ_NOTIFICATIONS.
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
