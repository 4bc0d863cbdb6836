/*
 * Handles security-login pushes whose two action buttons report a sign-in to the server without
 * opening the app. show checks the payload and builds a high-priority notification. Its buttons
 * are broadcast PendingIntents back to this receiver, and each carries the token, the chosen
 * answer and the notification id. onReceive reads the WebView session cookie and posts the answer
 * on a background thread, while goAsync keeps the broadcast alive. The outcome then goes to finish
 * on the main thread, which cancels the notification on success. After a failed not-me, finish
 * either opens the cabinet in the foreground or replaces the notification with a retry notice
 * under the same id.
 */
package ru.elletix.app.push;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.DeviceModel;
import ru.elletix.app.R;
import ru.elletix.app.calls.Nav;

/**
 * Кнопки «Не я» / «Это я» на push о входе в кабинет. Нажатие отправляет
 * {@code POST /api/security/login/{not-me|its-me}} с cookie сессии WebView, не открывая приложение.
 *
 * <p>Результат показывается тостом. При неудаче «Не я» кабинет открывается, если приложение на переднем
 * плане; иначе показывается уведомление для повторной попытки.
 */
public final class SecurityPush extends BroadcastReceiver {

    /**
     * Action and extra keys are shared by action(), which writes them into the button intents, and
     * by onReceive, which reads them back; the action string filters out any other broadcast.
     */
    static final String ACTION = "ru.elletix.app.SECURITY_LOGIN";
    static final String EXTRA_TOKEN = "kl_sec_token";
    static final String EXTRA_NOT_ME = "kl_sec_not_me";
    static final String EXTRA_NOTIF = "kl_sec_notif";

    private static final String API = "https://crm.example/api/security/login/";

    /** Показать уведомление «Вход в кабинет» с двумя кнопками. */
    static boolean show(Context ctx, String title, String body, Map<String, String> data) {
        // Only payloads with kind security_login are handled; for anything else the method returns
        // false and shows nothing.
        if (data == null || !"security_login".equals(data.get("kind"))) {
            return false;
        }
        // The nm field must yield a token through PushPaths.securityToken; without one there is
        // nothing to confirm, so no notification is shown.
        String token = PushPaths.securityToken(data.get("nm"));
        if (token == null) {
            return false;
        }
        // A blank or missing title falls back to the app name, and a null body becomes an empty
        // string, so the text and big-text style never get null.
        String t = title != null && !title.trim().isEmpty() ? title.trim() : ctx.getString(R.string.app_name);
        String b = body != null ? body.trim() : "";
        // The id is derived from the payload id, or from the first 16 characters of the token when
        // id is absent, plus System.nanoTime(). It is reused for the button request codes, the
        // content intent and any later cancel or retry notice.
        int notifId = PushPaths.notificationId("security_login",
                data.get("id") != null ? data.get("id") : token.substring(0, 16), System.nanoTime());
        // The channel is set up before building because the builder names channel elletix_events.
        PushShow.channel(ctx); // гарантия канала

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, PushShow.CHANNEL)
                .setSmallIcon(R.drawable.kl_ic_push)
                .setColor(ContextCompat.getColor(ctx, R.color.kl_push_color))
                .setContentTitle(t)
                .setContentText(b)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(b))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(Nav.pending(ctx, notifId, PushPaths.securityPath(token)))
                .addAction(0, ctx.getString(R.string.kl_sec_not_me), action(ctx, notifId, token, true))
                .addAction(0, ctx.getString(R.string.kl_sec_its_me), action(ctx, notifId, token, false));

        try {
            // When notifications are disabled nothing is posted, and a SecurityException from
            // notify is swallowed.
            if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                NotificationManagerCompat.from(ctx).notify(notifId, nb.build());
            }
        } catch (SecurityException ignored) {
            // нет разрешения на уведомления
        }
        // True means the payload was a valid security-login push, even if no notification was
        // actually shown.
        return true;
    }

    private static PendingIntent action(Context ctx, int notifId, String token, boolean notMe) {
        Intent i = new Intent(ctx, SecurityPush.class);
        i.setAction(ACTION);
        i.putExtra(EXTRA_TOKEN, token);
        i.putExtra(EXTRA_NOT_ME, notMe);
        i.putExtra(EXTRA_NOTIF, notifId);
        // Each button gets its own request code, so FLAG_UPDATE_CURRENT on one does not overwrite
        // the other's extras: for notifId 7, not-me uses 15 and its-me uses 14. FLAG_IMMUTABLE
        // keeps the extras fixed once created.
        return PendingIntent.getBroadcast(ctx, notifId * 2 + (notMe ? 1 : 0), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) {
            return;
        }
        // The application context outlives this receiver call and is what the main-thread callback
        // later uses for toasts, notifications and startActivity.
        Context app = context.getApplicationContext();
        // The token extra passes the same PushPaths.securityToken check as in show; a null result
        // ends here before any network work.
        String token = PushPaths.securityToken(intent.getStringExtra(EXTRA_TOKEN));
        final boolean notMe = intent.getBooleanExtra(EXTRA_NOT_ME, false);
        final int notifId = intent.getIntExtra(EXTRA_NOTIF, 0);
        if (token == null) {
            return;
        }

        // cookie сессии WebView
        String cookie = null;
        // Reading the cookie can throw, for example when WebView is unavailable; the request then
        // goes out without a Cookie header.
        try {
            cookie = CookieManager.getInstance().getCookie(Nav.SITE);
        } catch (Throwable ignored) {
        }
        final String ck = cookie;

        // goAsync keeps the broadcast alive after onReceive returns; pr.finish() in the finally
        // below must run once, or the broadcast stays pending.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            boolean ok = false;
            // Any exception from post, including timeouts, counts as failure.
            try {
                ok = post(notMe ? "not-me" : "its-me", token, ck);
            } catch (Throwable ignored) {
            }
            final boolean succeeded = ok;
            // Toasts, notifications and startActivity run on the main looper, so the result is
            // posted there.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    finish(app, succeeded, notMe, token, notifId);
                } finally {
                    pr.finish();
                }
            });
        }, "kl-sec-login").start();
    }

    /** Показать итог запроса на главном потоке. */
    private static void finish(Context ctx, boolean ok, boolean notMe, String token, int notifId) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // On success the original notification is removed, and a toast reports closed for not-me
        // or done for its-me.
        if (ok) {
            try {
                nm.cancel(notifId);
            } catch (Throwable ignored) {
            }
            toast(ctx, ctx.getString(notMe ? R.string.kl_sec_closed : R.string.kl_sec_done));
            return;
        }
        // «Это я» при неудаче — просто сообщаем, приложение не заводим.
        if (!notMe) {
            toast(ctx, ctx.getString(R.string.kl_sec_failed));
            return;
        }
        // «Не я» при неудаче: если приложение на переднем плане — открываем кабинет.
        // Иначе показываем «не открылось» + ретрай-нотис.
        String path = PushPaths.securityPath(token);
        // Opening an activity is tried only while the app is in the foreground; from the
        // background the user instead gets a toast and a notification that opens the same path.
        if (inForeground()) {
            try {
                ctx.startActivity(Nav.intent(ctx, path));
                nm.cancel(notifId); // кабинет открыт — уведомление больше не нужно
                return;
            } catch (Throwable ignored) {
                // не вышло открыть — падаем в сообщение ниже
            }
        }
        toast(ctx, ctx.getString(R.string.kl_sec_failed_open));
        // The retry notice uses the same notifId, so it replaces the original notification and its
        // two buttons.
        retryNotice(ctx, notifId, path);
    }

    /** Уведомление-ретрай с тем же id — заменяет исходное уведомление. */
    private static void retryNotice(Context ctx, int notifId, String path) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, PushShow.CHANNEL)
                .setSmallIcon(R.drawable.kl_ic_push)
                .setColor(ContextCompat.getColor(ctx, R.color.kl_push_color))
                .setContentTitle(ctx.getString(R.string.kl_sec_retry_title))
                .setContentText(ctx.getString(R.string.kl_sec_retry_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(Nav.pending(ctx, notifId, path));
        try {
            NotificationManagerCompat.from(ctx).notify(notifId, nb.build());
        } catch (Throwable ignored) {
        }
    }

    /** Приложение на переднем плане? Ошибка → false. */
    private static boolean inForeground() {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Lower importance values mean more important, so this holds for IMPORTANCE_FOREGROUND
            // (100) and below; a visible but unfocused process at 200 counts as background.
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void toast(Context ctx, String msg) {
        try {
            // Toast failures are ignored so that result handling continues, for example the retry
            // notice that follows a failed-open toast.
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
    }

    /**
     * POST {@code /api/security/login/{path}} с токеном и cookie сессии. Возвращает true на 2xx, если тело
     * не содержит {@code ok:false}.
     */
    private static boolean post(String path, String token, String cookie) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(API + path);
            // The request is made only over https to crm.example; anything else returns false
            // without connecting.
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())) {
                return false;
            }
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx response falls outside 2xx below and counts as
            // failure.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(12_000);
            conn.setReadTimeout(20_000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Origin", Nav.SITE);
            String model = DeviceModel.current();
            conn.setRequestProperty("User-Agent",
                    "ElletixApp/" + BuildConfig.VERSION_NAME + " (android; push) Android/"
                            + Build.VERSION.RELEASE + DeviceModel.uaTail(model));
            conn.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
            // The model header is added only when DeviceModel.current() returns a value.
            if (model != null) {
                conn.setRequestProperty(DeviceModel.HEADER, model);
            }
            if (cookie != null && !cookie.isEmpty()) {
                conn.setRequestProperty("Cookie", cookie);
            }
            // The body is a JSON object holding just the token, and its exact byte length is fixed
            // in advance so the connection streams it without buffering.
            byte[] bytes = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            // Ответ {"ok":..}; пустое/не-json тело тоже считаем успехом по 2xx.
            String body = "";
            try (InputStream in = conn.getInputStream()) {
                if (in != null) {
                    byte[] buf = new byte[4096];
                    // A single read of at most 4096 bytes is taken. A body that arrives split or
                    // is longer may then fail to parse, and it still ends as success below.
                    int n = in.read(buf);
                    if (n > 0) {
                        body = new String(buf, 0, n, StandardCharsets.UTF_8).trim();
                    }
                }
            }
            if (body.startsWith("{")) {
                try {
                    // A missing ok counts as success; only an explicit false, as in a body of
                    // {"ok":false}, returns false.
                    return new JSONObject(body).optBoolean("ok", true);
                } catch (Exception ignored) {
                    // битый json — успех по 2xx
                }
            }
            // Empty or non-object bodies after a 2xx count as success.
            return true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
