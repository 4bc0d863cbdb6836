/*
 * Two wipe routines with one shape: storage removals run on the calling thread, and WebView work
 * is posted to SharedMode.MAIN. all() also clears lock data, DevStore and the device key. On the
 * main thread it then clears cookies and web storage, notifies SharedMode, clears the host
 * WebView's cache and history, and opens /login. localData() keeps the device binding and only
 * clears web storage afterwards.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import ru.elletix.app.calls.Calls;
import ru.elletix.app.lock.AppLock;
import ru.elletix.app.vault.VaultKeys;

/**
 * Стирание локальных данных приложения: ключи хранилища, данные звонков,
 * PIN/блокировка, привязка устройства, cookies, хранилище и кеш WebView.
 */
public final class Wipe {
    private Wipe() {}

    /** Полное стирание, затем переход на /login. */
    public static void all(Context ctx, String why) {
        Context app = ctx.getApplicationContext();
        // The vault key step has its own try, so a throw there doesn't stop the steps after it.
        try { VaultKeys.destroy(app); } catch (Throwable ignore) { }  // ключи — первыми

        Calls.wipeForDevice(app, why);
        AppLock.wipeLocal(app);                                  // PIN/отпечаток — тоже на wipe
        DevStore.clear(app);
        DeviceKey.destroy(app);

        // WebView — только на main thread.
        SharedMode.MAIN.post(() -> {
            try {
                CookieManager cm = CookieManager.getInstance();
                // A null callback means no completion notice; flush writes the emptied cookie
                // store.
                cm.removeAllCookies(null);
                cm.flush();
                WebStorage.getInstance().deleteAllData();
            } catch (Throwable ignore) { }
            SharedMode.onWiped(SharedMode.activity());
            SharedMode.Host h = SharedMode.host();
            // With no host or WebView, cache clearing and navigation are skipped, but cookies and
            // storage are still cleared.
            WebView w = h == null ? null : h.webView();
            if (w != null) { try { w.clearCache(true); w.clearHistory(); } catch (Throwable ignore) { } }
            if (h != null) h.openPath("/login");
        });
    }

    /** Стирание данных на устройстве без сброса привязки: ключи хранилища,
     *  данные звонков и хранилище WebView. */
    public static void localData(Context ctx) {
        Context app = ctx.getApplicationContext();
        try { VaultKeys.destroy(app); } catch (Throwable ignore) { }
        Calls.wipeForDevice(app, "rooted");
        SharedMode.MAIN.post(() -> {
            try { WebStorage.getInstance().deleteAllData(); } catch (Throwable ignore) { }
        });
    }
}
