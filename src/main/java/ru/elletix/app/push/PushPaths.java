/*
 * Checks what a push or an App Link carries and turns it into in-app paths and notification ids.
 * securityToken accepts only a login token of 16 to 128 URL-safe characters and returns it as it
 * is; securityPath is the cabinet page of that login. safe takes a path or a link on the site and
 * appLink a link on the site, and both give the path (with query and fragment) only when it passes
 * Nav.safePath; another host, scheme, port or a user part gives null. notificationId maps a push's
 * kind and id into 20000..29999, so a push that comes again (over a second network, say) replaces
 * its notification; with no id, the time picks the slot. The ids, and the request codes id*2 and
 * id*2+1 of the buttons, stay clear of the calls module's 7101-7699, 9100-10123 and 10001-14994.
 */
package ru.elletix.app.push;

import android.net.Uri;

import java.util.regex.Pattern;

import ru.elletix.app.calls.Nav;

final class PushPaths {

    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");
    static final int ID_BASE = 20000;
    static final int ID_SPAN = 10000;

    private PushPaths() {
    }

    /** Токен входа из пуша или null. */
    static String securityToken(String t) {
        return t != null && TOKEN.matcher(t).matches() ? t : null;
    }

    /** Страница кабинета об этом входе; null для неверного токена. */
    static String securityPath(String t) {
        String token = securityToken(t);
        return token == null ? null : Nav.safePath("/security/login/" + token);
    }

    /** Путь внутри приложения из url пуша: относительный путь или ссылка на сайт. */
    static String safe(String url) {
        if (url == null) return null;
        String u = url.trim();
        return u.startsWith("/") ? Nav.safePath(u) : appLink(u);
    }

    /** Путь из App Link https://<сайт>/…; чужой адрес — null. */
    static String appLink(String uri) {
        if (uri == null) return null;
        try {
            Uri u = Uri.parse(uri.trim());
            Uri site = Uri.parse(Nav.SITE);
            if (!site.getScheme().equalsIgnoreCase(u.getScheme())
                    || !site.getHost().equalsIgnoreCase(u.getHost())
                    || u.getUserInfo() != null || (u.getPort() != -1 && u.getPort() != 443)) {
                return null;
            }
            String path = u.getEncodedPath();
            if (path == null || path.isEmpty()) path = "/";
            if (u.getEncodedQuery() != null) path += "?" + u.getEncodedQuery();
            if (u.getEncodedFragment() != null) path += "#" + u.getEncodedFragment();
            return Nav.safePath(path);
        } catch (Throwable e) {
            return null;
        }
    }

    static int notificationId(String kind, String id, long nanoTime) {
        int h = id == null || id.isEmpty()
                ? Long.hashCode(nanoTime)
                : ((kind == null ? "" : kind) + ":" + id).hashCode();
        return ID_BASE + Math.floorMod(h, ID_SPAN);
    }
}
