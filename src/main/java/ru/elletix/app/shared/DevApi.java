/*
 * Sends JSON requests to the device API and packs the status, parsed JSON body, server Date and
 * Set-Cookie headers into a Res. get and post are shortcuts for call without cookies or device id.
 * call adds the device key header when DeviceKey has one and, optionally, the WebView session
 * cookie. It never throws, and code stays 0 when no response arrived. applyCookies later stores a
 * Res's Set-Cookie values in the WebView cookie store and reports whether a session cookie came
 * back, while body builds request objects from key-value pairs.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.calls.Nav;

/**
 * HTTP-транспорт к API устройства {@code /api/app/device/*}. По умолчанию без cookie сессии; ключ
 * устройства уходит в заголовке {@code X-Elletix-Device-Key}.
 */
public final class DevApi {

    private DevApi() {
    }

    static final String BASE = "https://crm.example/api/app/device";
    public static final String KEY_HEADER = "X-Elletix-Device-Key";
    /**
     * Response bodies over 256 KiB (262144 bytes) are rejected while reading.
     */
    private static final int MAX_BODY = 256 * 1024;

    /** Результат. {@code ok} ⇔ 2xx и в теле {@code ok:true}. {@code setCookies} — Set-Cookie ответа. */
    public static final class Res {
        public int code;
        public JSONObject json;
        public long serverDate;
        /**
         * call fills this with every Set-Cookie header value and applyCookies consumes it; it is
         * package-private, so only this package reads it.
         */
        final List<String> setCookies = new ArrayList<>();

        public boolean ok() {
            // Success requires a 2xx code and an explicit ok:true; a 2xx with no JSON, or JSON
            // without ok, is not ok.
            return code >= 200 && code < 300 && json != null && json.optBoolean("ok", false);
        }

        public String error() {
            return json != null ? json.optString("error", "") : "";
        }

        public SharedRules.Act act() {
            return SharedRules.classify(code, json != null && json.optBoolean("ok", false), error());
        }
    }

    static String userAgent(boolean shared) {
        // The shared flag adds a tag inside the parentheses, giving (android; dev; shared).
        return "ElletixApp/" + BuildConfig.VERSION_NAME + " (android; dev"
                + (shared ? "; shared" : "") + ") Android/" + Build.VERSION.RELEASE;
    }

    public static Res get(Context ctx, String path) {
        return call(ctx, "GET", path, null, false, null);
    }

    public static Res post(Context ctx, String path, JSONObject body) {
        return call(ctx, "POST", path, body, false, null);
    }

    /**
     * {@code withCookies} — добавить cookie сессии WebView; {@code deviceId} — заголовок
     * {@code X-Elletix-Device}. Сетевые ошибки не бросаются: при отсутствии ответа {@code code} остаётся 0.
     */
    public static Res call(Context ctx, String method, String path, JSONObject body,
            boolean withCookies, String deviceId) {
        Res out = new Res();
        HttpURLConnection c = null;
        try {
            URL url = new URL(BASE + path);
            // Only https requests to crm.example are made; otherwise an empty Res with code 0
            // comes back.
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())) {
                return out;
            }
            String devKey = DeviceKey.get(ctx);
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so 3xx statuses reach the caller as they are.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", userAgent(SharedMode.on(ctx)));
            c.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
            if (devKey != null) {
                c.setRequestProperty(KEY_HEADER, devKey);
            }
            if (deviceId != null && !deviceId.isEmpty()) {
                c.setRequestProperty("X-Elletix-Device", deviceId);
            }
            // Cookies are sent only on request; a failed or empty cookie lookup leaves the header
            // out.
            if (withCookies) {
                String ck;
                try {
                    ck = CookieManager.getInstance().getCookie(Nav.SITE);
                } catch (Throwable ignored) {
                    ck = null; // нет cookie
                }
                if (ck != null && !ck.isEmpty()) {
                    c.setRequestProperty("Cookie", ck);
                }
            }
            if (!"GET".equals(method)) {
                // Every non-GET method sends a body, an empty object when none is given.
                byte[] bytes = (body != null ? body : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bytes);
                }
            }
            out.code = c.getResponseCode();
            out.serverDate = c.getHeaderFieldDate("Date", 0L);
            // Header index 0 is the status line with a null key, so a null pair ends the loop only
            // from index 1 on; at most 64 headers are scanned.
            for (int i = 0; i < 64; i++) {
                String k = c.getHeaderFieldKey(i);
                String v = c.getHeaderField(i);
                if (k == null && v == null && i > 0) {
                    break;
                }
                if (k != null && "set-cookie".equalsIgnoreCase(k) && v != null) {
                    out.setCookies.add(v);
                }
            }
            // For 4xx and 5xx the error body is read instead of the input stream, which would
            // throw; the stream may be null.
            InputStream in = out.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                try (InputStream s = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int total = 0;
                    int n;
                    while ((n = s.read(chunk)) > 0) {
                        total += n;
                        // Crossing the limit throws before json is set, so the Res keeps its code
                        // but has no json and ok() is false.
                        if (total > MAX_BODY) {
                            throw new IOException("too big");
                        }
                        buf.write(chunk, 0, n);
                    }
                    String text = buf.toString("UTF-8").trim();
                    // Only bodies starting with { are parsed; otherwise json stays null.
                    if (text.startsWith("{")) {
                        out.json = new JSONObject(text);
                    }
                }
            }
            // This is reached only when the whole response was read without an exception.
            DevStore.serverTime(ctx, out.serverDate);
        } catch (Exception e) {
            // сеть/парсинг: при code==0 ответа не было
            if (out.code == 0) {
                out.json = null;
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return out;
    }

    /**
     * Сохранить полученные {@code Set-Cookie} в CookieManager. Возвращает true, если среди них есть
     * непустая {@code slot_session}.
     */
    static boolean applyCookies(Res res) {
        boolean session = false;
        try {
            CookieManager cm = CookieManager.getInstance();
            // Cookies are accepted before storing, and each value is set on the crm.example
            // origin as received.
            cm.setAcceptCookie(true);
            for (String raw : res.setCookies) {
                cm.setCookie(Nav.SITE, raw);
                String t = raw.trim();
                // A value like slot_session=abc; Path=/ counts as a session, while slot_session=;
                // Max-Age=0, which is empty, does not.
                if (t.startsWith("slot_session=") && !t.startsWith("slot_session=;")) {
                    session = true;
                }
            }
            // flush writes the stored cookies to persistent storage.
            cm.flush();
        } catch (Throwable ignored) {
            // cookie не применить — возвращаем то, что успели увидеть
        }
        return session;
    }

    static JSONObject body(Object... kv) {
        JSONObject o = new JSONObject();
        // Keys and values alternate, and a trailing key without a value is dropped. A non-String
        // key or a rejected value skips that pair, so body("a", 1, "b") gives {"a":1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try {
                o.put((String) kv[i], kv[i + 1]);
            } catch (Exception ignored) {
                // пару, которую не удалось положить, пропускаем
            }
        }
        return o;
    }
}
