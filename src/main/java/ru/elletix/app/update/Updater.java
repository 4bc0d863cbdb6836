/*
 * Self-update of the build that updates itself from the site (BuildConfig.UPDATE_CHANNEL "site",
 * SELF_UPDATE). check asks GET /api/app/update?channel=..&code=.. which version is current; when
 * the site names a newer one it downloads the APK into cache/update, checks its SHA-256 against
 * the one the site gave and that it is an APK of this package with a higher version code, and
 * keeps it as ready. The network runs on one background thread, the state lives here under the
 * class lock, and every check calls its callback on the main thread. MainActivity attaches the
 * activity: a check runs at launch and on resume when the last one is old, and a ready update is
 * offered by a dialog a few seconds after resume, which onStop cancels. install (the dialog's
 * button and ElletixUpdate.install) hands the file to the system installer through the
 * FileProvider.
 */
package ru.elletix.app.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.calls.Nav;
import ru.elletix.app.lock.AppLock;

/** Самообновление с сайта: проверка, загрузка, проверка APK и установка. */
public final class Updater {

    static final String API = Nav.SITE + "/api/app/update";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final long MAX_APK = 256L * 1024 * 1024;
    /** Автопроверка не чаще раза в 6 часов; принудительная — всегда. */
    private static final long EVERY_MS = 6L * 3600 * 1000;
    private static final long DIALOG_DELAY_MS = 3000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "updater");
        t.setDaemon(true);
        return t;
    });

    // Состояние (под замком класса): idle, checking, current, ready, error.
    private static String state = "idle";
    private static String error = "";
    private static int latestCode;
    private static String latestName = "";
    private static long checkedAt;
    private static File apk;              // проверенный файл, готовый к установке
    private static boolean busy;
    private static final List<Runnable> waiting = new ArrayList<>();

    // Диалог: только на главном потоке.
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    private static Runnable pendingDialog;
    private static int offeredCode;       // версия, уже предложенная в этом запуске

    private Updater() {}

    static boolean enabled() {
        return BuildConfig.SELF_UPDATE && "site".equals(BuildConfig.UPDATE_CHANNEL);
    }

    static synchronized boolean installReady() {
        return apk != null && apk.isFile();
    }

    static synchronized JSONObject status(Context c) {
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", enabled());
            o.put("channel", BuildConfig.UPDATE_CHANNEL);
            o.put("versionCode", BuildConfig.VERSION_CODE);
            o.put("versionName", BuildConfig.VERSION_NAME);
            o.put("state", state);
            o.put("ready", installReady());
            o.put("latestCode", latestCode);
            o.put("latestName", latestName);
            o.put("error", error);
            o.put("checkedAt", checkedAt);
        } catch (Exception ignore) {}
        return o;
    }

    /** Запуск MainActivity: проверка при старте. */
    public static void attach(Activity a) {
        auto(a);
    }

    /** Возврат в приложение: проверка, если прошлой давно не было, и отложенный диалог. */
    public static void onResume(Activity a) {
        resumed = new WeakReference<>(a);
        auto(a);
        scheduleDialog();
    }

    /** Гасим отложенный показ диалога обновления. */
    public static void onStop() {
        if (pendingDialog != null) MAIN.removeCallbacks(pendingDialog);
        pendingDialog = null;
        resumed = new WeakReference<>(null);
    }

    private static void auto(Context c) {
        if (!enabled()) return;
        synchronized (Updater.class) {
            if (busy || fresh()) return;
        }
        check(c, false, Updater::scheduleDialog);
    }

    /** Прошлая проверка моложе EVERY_MS; под замком класса. */
    private static boolean fresh() {
        return checkedAt > 0 && System.currentTimeMillis() - checkedAt < EVERY_MS;
    }

    /** Проверить и скачать обновление; {@code cb} вызывается всегда, на главном потоке. */
    static void check(Context c, boolean forced, Runnable cb) {
        Context app = c.getApplicationContext();
        synchronized (Updater.class) {
            if (!enabled() || (!forced && fresh() && !busy)) { MAIN.post(cb); return; }
            waiting.add(cb);
            if (busy) return;  // ответ текущей проверки получат все
            busy = true;
            state = "checking";
        }
        IO.execute(() -> {
            List<Runnable> done;
            String err = "";
            try {
                err = run(app);
            } catch (Throwable t) {
                err = "failed";
            }
            synchronized (Updater.class) {
                if (!err.isEmpty()) { state = "error"; error = err; }
                else { state = apk != null ? "ready" : "current"; error = ""; }
                checkedAt = System.currentTimeMillis();
                busy = false;
                done = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (Runnable r : done) MAIN.post(r);
        });
    }

    /** Один проход проверки (фоновый поток); "" — успех, иначе код ошибки. */
    private static String run(Context c) throws Exception {
        JSONObject j = get(API + "?channel=" + Uri.encode(BuildConfig.UPDATE_CHANNEL)
                + "&code=" + BuildConfig.VERSION_CODE);
        if (j == null || !j.optBoolean("ok", false)) return "network";
        int code = j.optInt("code", 0);
        synchronized (Updater.class) {
            latestCode = code;
            latestName = j.optString("name", "");
        }
        if (!j.optBoolean("update", false) || code <= BuildConfig.VERSION_CODE) {
            synchronized (Updater.class) { apk = null; }
            clean(dir(c), null);
            return "";
        }
        String sha = j.optString("sha256", "").toLowerCase(java.util.Locale.ROOT);
        if (!sha.matches("[0-9a-f]{64}")) return "bad_reply";
        // Имя по версии и хешу: уже скачанный файл не качаем заново, если хеш сходится.
        File f = new File(dir(c), "elletix-" + code + "-" + sha.substring(0, 16) + ".apk");
        if (!f.isFile() || !sha.equals(sha256(f))) {
            URL url = new URL(new URL(Nav.SITE), j.optString("url", ""));
            if (!"https".equals(url.getProtocol()) || !"crm.example".equals(url.getHost())) return "bad_reply";
            File part = new File(dir(c), f.getName() + ".part");
            if (!download(url, part)) { part.delete(); return "download"; }
            if (!sha.equals(sha256(part))) { part.delete(); return "bad_hash"; }
            if (!part.renameTo(f)) { part.delete(); return "download"; }
        }
        PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        long v = pi == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
        if (pi == null || !c.getPackageName().equals(pi.packageName) || v <= BuildConfig.VERSION_CODE) {
            f.delete();
            synchronized (Updater.class) { apk = null; }
            return "bad_apk";
        }
        clean(dir(c), f);
        synchronized (Updater.class) { apk = f; }
        return "";
    }

    private static File dir(Context c) {
        File d = new File(c.getCacheDir(), "update");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Удаляет из папки всё, кроме {@code keep}. */
    private static void clean(File d, File keep) {
        File[] all = d.listFiles();
        if (all != null) for (File f : all) if (!f.equals(keep)) f.delete();
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setUseCaches(false);
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.setRequestProperty("User-Agent", "ElletixApp/" + BuildConfig.VERSION_NAME
                + " (android; update) Android/" + Build.VERSION.RELEASE);
        conn.setRequestProperty("X-Elletix-App", BuildConfig.VERSION_NAME);
        String cookie = null;
        try { cookie = CookieManager.getInstance().getCookie(Nav.SITE); } catch (Throwable ignore) {}
        if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
        return conn;
    }

    /** GET с JSON-ответом; null — нет ответа, не 200 или не JSON. */
    private static JSONObject get(String u) {
        HttpURLConnection conn = null;
        try {
            conn = open(new URL(u));
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() != 200) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (bo.size() + n > 64 * 1024) return null;
                    bo.write(buf, 0, n);
                }
            }
            String t = bo.toString("UTF-8").trim();
            return t.startsWith("{") ? new JSONObject(t) : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static boolean download(URL url, File to) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (conn.getResponseCode() != 200) return false;
            long total = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_APK) return false;
                    out.write(buf, 0, n);
                }
            }
            return total > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String sha256(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Передаёт скачанный APK системному установщику; false — нечего ставить или не вышло. */
    static boolean install(Activity a) {
        File f;
        synchronized (Updater.class) { f = installReady() ? apk : null; }
        if (f == null || a == null) return false;
        try {
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", f);
            a.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Диалог о готовом обновлении через несколько секунд после возврата (главный поток). */
    private static void scheduleDialog() {
        Activity a = resumed.get();
        if (a == null || pendingDialog != null || !installReady()) return;
        int code;
        synchronized (Updater.class) { code = latestCode; }
        if (code == offeredCode) return;
        pendingDialog = () -> {
            pendingDialog = null;
            // Не поверх замка и не на умирающем экране: предложим при следующем возврате.
            if (a != resumed.get() || a.isFinishing() || a.isDestroyed() || AppLock.showing()
                    || !installReady()) return;
            offeredCode = code;
            String name;
            synchronized (Updater.class) { name = latestName; }
            new AlertDialog.Builder(a)
                    .setTitle("Доступно обновление")
                    .setMessage("Версия " + name + " скачана и готова к установке.")
                    .setPositiveButton("Установить", (d, w) -> install(a))
                    .setNegativeButton("Позже", null)
                    .show();
        };
        MAIN.postDelayed(pendingDialog, DIALOG_DELAY_MS);
    }
}
