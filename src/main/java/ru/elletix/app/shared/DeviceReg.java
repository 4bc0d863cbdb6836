/*
 * Registers the device with the server over DevApi and applies the reply. Two triggers run
 * register() on the SharedMode.IO executor. One is app start, throttled by the stored regAt time;
 * the other is a page load whose session cookie hash differs from the last one seen. A WIPE reply
 * erases data, a shared reply switches into shared mode, and a personal reply stores protection
 * settings and applies them on the main thread to the current activity.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import java.security.MessageDigest;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.calls.Calls;
import ru.elletix.app.calls.Nav;
import ru.elletix.app.lock.AppLock;

/**
 * Регистрация устройства на сервере: при старте приложения не чаще раза в 6 ч,
 * при смене сессии в WebView сразу. Ответ сервера задаёт вид устройства
 * (общее/личное), настройки защиты или стирание данных.
 */
public final class DeviceReg {
    /**
     * Six hours, 21,600,000 ms.
     */
    static final long EVERY_MS = 6 * 60 * 60_000L;
    /**
     * Volatile so the reset in finally is seen by other threads; overlapping calls are dropped,
     * not queued.
     */
    private static volatile boolean busy = false;
    /**
     * Only a short hash of the last session cookie is kept, per process.
     */
    private static String lastSig = null;

    private DeviceReg() {}

    private static String sessionCookie() {
        try {
            String ck = CookieManager.getInstance().getCookie(Nav.SITE);
            if (ck == null) return null;
            for (String p : ck.split(";")) {
                p = p.trim();
                // A cookie with an empty value is skipped, so an empty session counts as none.
                if (p.startsWith("slot_session=") && p.length() > "slot_session=".length()) {
                    return p.substring("slot_session=".length());
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static String sha(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Keeps the first 8 digest bytes as 16 hex characters; on failure "" is returned and
            // still compared like any other value.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", b[i]));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Старт приложения: регистрация, если прошлой не было дольше EVERY_MS. */
    public static void onAppStart(Context ctx) {
        Context a = ctx.getApplicationContext();
        SharedMode.IO.execute(() -> {
            // A missing regAt reads as 0, so the first start always registers.
            if (System.currentTimeMillis() - DevStore.num(a, "regAt") > EVERY_MS) {
                register(a, false);
            }
        });
    }

    /** Навигация: новая сессия на этом WebView. */
    public static void onPageLoaded(AppCompatActivity act, String url) {
        if (url == null || !url.startsWith("https://crm.example/")) return;
        String ck = sessionCookie();
        if (ck == null) return;
        String sig = sha(ck);
        // The first matching page after process start always registers, because lastSig starts as
        // null.
        if (sig.equals(lastSig)) return;
        lastSig = sig;
        Context a = act.getApplicationContext();
        SharedMode.IO.execute(() -> register(a, true));
    }

    /** forced: сразу по смене сессии, без паузы в 60 с. */
    static void register(Context ctx, boolean forced) {
        if (busy) return;
        if (sessionCookie() == null) return;
        // Unforced calls within 60 s of the last successful registration are dropped.
        if (!forced && System.currentTimeMillis() - DevStore.num(ctx, "regAt") < 60_000L) return;
        busy = true;
        try {
            String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
            DevApi.Res r = DevApi.call(ctx, "POST", "", DevApi.body(
                    "platform", "android",
                    "model", model,
                    "appVersion", BuildConfig.VERSION_NAME), true, Calls.workPhoneToken(ctx));
            SharedRules.Act v = r.act();
            if (v == SharedRules.Act.WIPE) {
                String reason = r.json != null ? r.json.optString("reason", "") : "";
                Wipe.all(ctx, "device:" + reason);
                return;
            }
            // regAt below is written only after an OK reply, so failed calls are retried on the
            // next trigger.
            if (v != SharedRules.Act.OK) return;

            JSONObject j = r.json;
            // Any kind other than "shared" counts as personal, and any status other than "pending"
            // as active.
            String kind = "shared".equals(j.optString("kind", "")) ? "shared" : "personal";
            DevStore.putAll(ctx,
                    "regAt", System.currentTimeMillis(),
                    "deviceId", SharedMode.clip(j.optString("deviceId", ""), 64),
                    "kind", kind,
                    "status", "pending".equals(j.optString("status", "")) ? "pending" : "active");

            if ("shared".equals(kind)) {
                // Shared devices skip the protection settings.
                if (!SharedMode.on(ctx)) SharedMode.enterFromServer(ctx);
                return;
            }

            // личное устройство: сохранить и применить настройки защиты.
            Protect.save(ctx, j.optJSONObject("protect"));
            // UI changes are posted to the main thread and skipped when no activity is current.
            SharedMode.MAIN.post(() -> {
                AppCompatActivity act = SharedMode.activity();
                if (act == null) return;
                Protect.apply(act);
                Protect.checkRoot(act);
                AppLock.onProtect(act);
            });
        } finally {
            // Runs on every exit, including WIPE and early returns, so one failed call never
            // blocks later registrations.
            busy = false;
        }
    }

}
