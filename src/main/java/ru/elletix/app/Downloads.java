package ru.elletix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets the in-app pages save files: downloads are handed to the platform
 * DownloadManager, which shows its own notification. Before API 29 the file
 * goes to the app's own external files folder, from API 29 to the public
 * "Download" folder.
 *
 * Scoped to our own host: the session cookie is forwarded with the request,
 * so downloads from any other origin are refused.
 */
final class Downloads {
    private Downloads() {}

    /** RFC 5987 charset extension (filename*=UTF-8''…); Android's URLUtil can't read it. */
    private static final Pattern UTF8_NAME =
        Pattern.compile("filename\\*\\s*=\\s*(?:UTF-8|utf-8)''([^;]+)");

    static void attach(Context ctx, WebView web) {
        if (web == null) return;
        web.setDownloadListener((url, ua, disposition, mime, length) -> {
            Uri u = Uri.parse(url);
            int port = u.getPort();
            boolean ours = "https".equals(u.getScheme())
                && "crm.example".equals(u.getHost())
                && (port == -1 || port == 443);
            if (!ours) {
                Toast.makeText(ctx, "Этот файл в приложении не скачать — "
                        + "откройте кабинет на компьютере", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String name = fileName(url, disposition, mime);
                DownloadManager.Request req = new DownloadManager.Request(u);
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) req.addRequestHeader("Cookie", cookie);
                if (ua != null) req.addRequestHeader("User-Agent", ua);
                if (mime != null && !mime.isEmpty()) req.setMimeType(mime);
                req.setTitle(name);
                req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    req.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, name);
                } else {
                    req.setDestinationInExternalFilesDir(
                        ctx, Environment.DIRECTORY_DOWNLOADS, name);
                }
                DownloadManager dm =
                    (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                if (dm == null) throw new IllegalStateException("no DownloadManager");
                dm.enqueue(req);
                Toast.makeText(ctx, "Скачиваем «" + name + "» — файл будет в «Загрузках»",
                    Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(ctx, "Не удалось скачать файл", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** UTF-8 name from Content-Disposition wins, URLUtil's guess is the fallback; unsafe characters become "_". */
    static String fileName(String url, String disposition, String mime) {
        String name = null;
        if (disposition != null) {
            Matcher m = UTF8_NAME.matcher(disposition);
            if (m.find()) {
                // A literal "+" stays a plus: the name is percent-encoded, not form-encoded.
                try { name = URLDecoder.decode(m.group(1).trim().replace("+", "%2B"), "UTF-8"); }
                catch (Exception ignored) {}
            }
        }
        if (name == null || name.isEmpty()) {
            name = URLUtil.guessFileName(url, disposition, mime);
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\u0000-\\u001f]", "_").trim();
        return name.isEmpty() ? "elletix-file" : name;
    }
}
