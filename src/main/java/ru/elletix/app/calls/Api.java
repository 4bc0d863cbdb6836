/*
 * Sends HTTPS requests to the calls API on one fixed host, authenticating with the device token
 * header and the WebView cookie jar. call() sends an optional JSON body, and put() uploads a raw
 * byte chunk with an optional checksum header. Both return a Res whose code stays 0 when no
 * response arrived and whose json is set only when the body starts with a brace. Every 2xx reply
 * to a request that carried a token stamps serverOkAt in Store.
 */
package ru.elletix.app.calls;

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

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;

/** HTTP к /api/app/calls (куки WebView + слот-сессия). */
final class Api {
    static final String BASE = "https://crm.example/api/app/calls/";
    static final String DEVICE_HEADER = "X-Elletix-Device";
    private static final int MAX_BODY = 16777216;

    static final class Res {
        int code;
        JSONObject json;
        boolean ok() { return code >= 200 && code < 300; }
        /**
         * Counts as revoked only when both flags agree: revoked is true and wipe is exactly "all".
         */
        boolean revoked() {
            return json != null && json.optBoolean("revoked", false)
                && "all".equals(json.optString("wipe", ""));
        }
        /**
         * A 409 without error "session_mode" in the JSON is not treated as session mode.
         */
        boolean sessionMode() {
            return code == 409 && json != null && "session_mode".equals(json.optString("error", ""));
        }
        /**
         * Returns "" rather than null when there is no JSON, so callers can compare without a null
         * check.
         */
        String error() { return json != null ? json.optString("error", "") : ""; }
    }

    private Api() {}

    /**
     * Returns the whole cookie header for the host, not just one cookie, or null when it is empty
     * or CookieManager throws.
     */
    static String sessionCookie() {
        try {
            String c = CookieManager.getInstance().getCookie(Nav.SITE);
            return c == null || c.isEmpty() ? null : c;
        } catch (Throwable t) { return null; }
    }
    /**
     * Three-valued: true or false by whether a slot_session cookie is present, and null when the
     * cookie store could not be read.
     */
    static Boolean hasSession() {
        try {
            String c = CookieManager.getInstance().getCookie(Nav.SITE);
            if (c == null) return false;
            for (String part : c.split(";")) if (part.trim().startsWith("slot_session=")) return true;
            return false;
        } catch (Throwable t) { return null; }
    }

    /** Загрузка бинарного куска методом PUT; путь только внутри BASE. */
    static Res put(Context c, String path, byte[] data, String sha256) {
        Res r = new Res();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(BASE + path);
            // The request is sent only if the built URL is still https on the fixed host and the
            // path has no "..". Otherwise the empty Res with code 0 is returned.
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())
                || path.contains("..")) return r;
            conn = (HttpURLConnection) url.openConnection();
            // A 3xx reply is returned in r.code as it is; the client does not follow it to another
            // location.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent",
                "ExampleApp/" + BuildConfig.VERSION_NAME
                        + " (android; calls) Android/" + Build.VERSION.RELEASE);
            conn.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
            String token = Store.token(c);
            if (token != null) conn.setRequestProperty(DEVICE_HEADER, token);
            String cookie = sessionCookie();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            if (sha256 != null) conn.setRequestProperty("X-Chunk-Sha256", sha256);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // The exact length is declared up front, so the chunk is streamed with a
            // Content-Length header instead of being buffered by the connection.
            conn.setFixedLengthStreamingMode(data.length);
            try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            r.code = conn.getResponseCode();
            if (token != null && r.code >= 200 && r.code < 300) Store.putNum(c, "serverOkAt", System.currentTimeMillis());
            // For codes 400 and above the body must be read from the error stream, because
            // getInputStream throws for them.
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) try (InputStream s = in) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[4096]; int n, total = 0;
                while ((n = s.read(buf)) > 0) {
                    // Upload replies are capped at 64 KiB. Exceeding the cap throws, so r keeps
                    // its code but gets no json.
                    total += n; if (total > 64 * 1024) throw new IOException("too big");
                    bo.write(buf, 0, n);
                }
                String txt = bo.toString("UTF-8").trim();
                if (txt.startsWith("{")) r.json = new JSONObject(txt);
            }
        } catch (Exception e) {
            // On any failure the code already read is kept. A reply of 200 with an oversized or
            // non-JSON body therefore yields ok() true with json null.
            if (r.code == 0) r.json = null;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }

    static Res call(Context c, String method, String path, JSONObject body, int timeoutMs) {
        Res r = new Res();
        HttpURLConnection conn = null;
        try {
            // A path starting with "/api/app/" and free of ".." is taken as absolute on the host;
            // anything else is appended to BASE. For example, "/api/app/me" goes to the host's
            // /api/app/me, and "outcome" goes to BASE plus outcome.
            URL url = new URL(path != null && path.startsWith("/api/app/")
                && !path.contains("..") ? Nav.SITE + path : BASE + path);
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())) return r;
            conn = (HttpURLConnection) url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15_000);
            // The read timeout comes from the caller, unlike put(), which always uses 60 s.
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent",
                "ExampleApp/" + BuildConfig.VERSION_NAME
                        + " (android; calls) Android/" + Build.VERSION.RELEASE);
            conn.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
            String token = Store.token(c);
            if (token != null) conn.setRequestProperty(DEVICE_HEADER, token);
            String cookie = sessionCookie();
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // With a null body nothing is written and no Content-Type is set, as for a GET.
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            }
            r.code = conn.getResponseCode();
            if (token != null && r.code >= 200 && r.code < 300) Store.putNum(c, "serverOkAt", System.currentTimeMillis());
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) try (InputStream s = in) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384]; int n, total = 0;
                while ((n = s.read(buf)) > 0) {
                    // Replies here may be far larger than upload replies, up to 16 MiB, before the
                    // read is abandoned.
                    total += n; if (total > MAX_BODY) throw new IOException("too big");
                    bo.write(buf, 0, n);
                }
                String txt = bo.toString("UTF-8").trim();
                if (txt.startsWith("{")) r.json = new JSONObject(txt);
            }
        } catch (Exception e) {
            if (r.code == 0) r.json = null;
        } finally {
            if (conn != null) conn.disconnect();
        }
        return r;
    }
}
