/*
 * Sends JSON requests to the lock API of the cabinet site with the WebView's cookies, and packs the
 * status, the parsed JSON body and the server's Date header into a Res. call() blocks, so callers
 * run it on AppLock.IO; it never throws, and code stays 0 when no response arrived. An optional
 * idempotency key goes out in its own header. hasSession and sessionCookie read the WebView cookie
 * store to tell whether the cabinet is logged in.
 */
package ru.elletix.app.lock;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.calls.Nav;

/**
 * HTTP к API защиты {@code /api/app/lock*} с cookie сессии WebView. Блокирующие вызовы — только
 * не на UI-потоке.
 */
public final class LockApi {

    private LockApi() {
    }

    static final String BASE = "https://crm.example/api/app/lock";
    /** Ключ идемпотентности: повтор того же отчёта сервер не считает дважды. */
    static final String IDEM_HEADER = "X-Elletix-Idempotency-Key";
    /**
     * Response bodies over 256 KiB are abandoned while reading.
     */
    private static final int MAX_BODY = 256 * 1024;

    /** Результат. {@code ok} ⇔ 2xx и в теле {@code ok:true}; {@code code} 0 — ответа не было. */
    public static final class Res {
        public int code;
        public JSONObject json;
        public long serverDate;

        public boolean ok() {
            // A 2xx without JSON or without ok:true is not ok, so json is never null when this is
            // true.
            return code >= 200 && code < 300 && json != null && json.optBoolean("ok", false);
        }

        public String error() {
            return json != null ? json.optString("error", "") : "";
        }
    }

    /** Весь заголовок Cookie для сайта или null. */
    private static String cookies() {
        try {
            String c = CookieManager.getInstance().getCookie(Nav.SITE);
            return c == null || c.isEmpty() ? null : c;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Three-valued: TRUE or FALSE by whether a non-empty slot_session cookie is present, null
     * when the cookie store could not be read.
     */
    public static Boolean hasSession() {
        try {
            String c = CookieManager.getInstance().getCookie(Nav.SITE);
            return c != null && session(c) != null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The slot_session cookie as "slot_session=value", or null when logged out or unreadable.
     * AppLock hashes it to notice a login or a logout.
     */
    public static String sessionCookie() {
        String c = cookies();
        return c == null ? null : session(c);
    }

    private static String session(String header) {
        for (String part : header.split(";")) {
            String t = part.trim();
            // "slot_session=" with nothing after it is a cleared cookie, not a session.
            if (t.startsWith("slot_session=") && t.length() > "slot_session=".length()) return t;
        }
        return null;
    }

    public static Res call(String method, String path, JSONObject body) {
        return call(method, path, body, null);
    }

    /**
     * {@code path} дописывается к BASE ("" — сама база); {@code idem} — ключ идемпотентности,
     * null — без него. Сетевые ошибки не бросаются.
     */
    public static Res call(String method, String path, JSONObject body, String idem) {
        Res out = new Res();
        HttpURLConnection c = null;
        try {
            URL url = new URL(BASE + path);
            // Only https requests to the site's own host are made, and never with ".." in the
            // path; otherwise the empty Res with code 0 comes back.
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())
                    || path.contains("..")) {
                return out;
            }
            c = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reaches the caller as it is.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(12_000);
            c.setReadTimeout(20_000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent",
                    "ElletixApp/" + BuildConfig.VERSION_NAME
                            + " (android; lock) Android/" + Build.VERSION.RELEASE);
            c.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
            if (idem != null && !idem.isEmpty()) {
                c.setRequestProperty(IDEM_HEADER, idem);
            }
            String ck = cookies();
            if (ck != null) {
                c.setRequestProperty("Cookie", ck);
            }
            if (!"GET".equals(method)) {
                // Every non-GET method sends a body, an empty object when none is given.
                byte[] bytes = (body != null ? body : new JSONObject()).toString()
                        .getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(bytes);
                }
            }
            out.code = c.getResponseCode();
            out.serverDate = c.getHeaderFieldDate("Date", 0L);
            // For 4xx and 5xx the error body is read; it carries the error code.
            InputStream in = out.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                try (InputStream s = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int total = 0;
                    int n;
                    while ((n = s.read(chunk)) > 0) {
                        total += n;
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
        } catch (Exception e) {
            // сеть/парсинг: код ответа, если он был, остаётся, тело — нет
            out.json = null;
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return out;
    }
}
