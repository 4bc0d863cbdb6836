/*
 * Connects the cabinet web page to VaultKeys through a Capacitor plugin named KlVault. Each
 * command first checks on the UI thread that the WebView shows an https page on the cabinet host
 * with no explicit port; any path is allowed. It then queues its job on one shared background
 * thread, so commands run one at a time in the order they arrive. key uses the v2 format with a
 * per-uid secret when shared mode is on. Otherwise it uses v1, which may need the app lock to be
 * open first. In shared mode, drop and destroy are limited.
 */
package ru.elletix.app.vault;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.elletix.app.lock.AppLock;
import ru.elletix.app.shared.Protect;
import ru.elletix.app.shared.SharedMode;

@CapacitorPlugin(name = "KlVault")
public class VaultPlugin extends Plugin {

    // Один фоновый поток на все команды: keygen Keystore и файловый I/O — не на UI-потоке.
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static boolean ours(String url) {
        Uri u = url != null ? Uri.parse(url) : null;
        // Unlike the update plugin, no path is checked here: any https page on that host with no
        // explicit port is accepted.
        return u != null && "https".equals(u.getScheme()) && "crm.example".equals(u.getHost())
                && u.getPort() == -1;
    }

    /** Все команды — только со страниц кабинета по https; работа идёт в фоновом потоке. */
    private void run(PluginCall c, Runnable job) {
        // The WebView URL must be read on the UI thread. Only after the check passes does the job
        // go to the IO thread.
        getActivity().runOnUiThread(() -> {
            String url = null;
            try { url = getBridge().getWebView().getUrl(); } catch (Exception ignore) {}
            if (!ours(url)) { c.reject("Доступно только в кабинете cabinet.example", "forbidden_origin"); return; }
            IO.execute(() -> {
                // This catch-all rejects with code "keystore" for any exception a job does not
                // handle itself.
                try { job.run(); } catch (Exception e) {
                    c.reject("Хранилище ключей телефона не ответило", "keystore");
                }
            });
        });
    }

    @PluginMethod
    public void status(PluginCall c) {
        run(c, () -> {
            // level() only reads the Keystore, so asking for status never creates a wrap key.
            String level = VaultKeys.level();
            JSObject out = new JSObject();
            out.put("ok", true);
            // hasKey tells whether the shared wrap key exists, not whether this uid has a file.
            // keys gives the number of ".k" files.
            out.put("hasKey", !"none".equals(level));
            out.put("level", level);
            out.put("hardware", "strongbox".equals(level) || "tee".equals(level));
            out.put("keys", VaultKeys.count(getContext()));
            c.resolve(out);
        });
    }

    @PluginMethod
    public void key(PluginCall c) {
        // A missing uid becomes "", which fails UID_RE. Such calls are rejected at once, before
        // the origin check or any thread hop.
        String uid = c.getString("uid", "");
        if (!VaultKeys.validUid(uid)) { c.reject("Неверный идентификатор хранилища", "bad_uid"); return; }
        run(c, () -> {
            byte[] key = null;
            byte[] innerSecret = null;   // внутренний секрет для формата v2 (только в общем режиме)
            try {
                Context ctx = getContext();
                if (SharedMode.on(ctx)) {
                    // A null extra secret means the user has not yet unlocked with their own PIN
                    // in shared mode, so no key is given out.
                    innerSecret = SharedMode.vaultExtra(ctx, uid);
                    if (innerSecret == null) { c.reject("Сначала войдите по своему ПИН", "locked"); return; }
                } else if (Protect.strict(ctx) && AppLock.closedForVault(ctx)) {
                    c.reject("Сначала откройте приложение отпечатком или ПИН", "locked");
                    return;
                }
                // A non-null innerSecret selects the v2 format. Outside shared mode it stays null,
                // and the v1 file is used.
                key = VaultKeys.key(ctx, uid, innerSecret);   // innerSecret==null → формат v1
                JSObject out = new JSObject();
                out.put("key", Base64.encodeToString(key, Base64.NO_WRAP));
                c.resolve(out);
            } catch (Exception e) {
                c.reject("Хранилище ключей телефона не ответило", "keystore");
            } finally {
                // The key and the secret arrays are cleared after the call is resolved or
                // rejected, on every path.
                if (key != null) Arrays.fill(key, (byte) 0);
                if (innerSecret != null) Arrays.fill(innerSecret, (byte) 0);
            }
        });
    }

    /** Локальное удаление ключа хранилища. В общем режиме — только текущего uid. */
    @PluginMethod
    public void drop(PluginCall c) {
        String uid = c.getString("uid", "");
        if (!VaultKeys.validUid(uid)) { c.reject("Неверный идентификатор хранилища", "bad_uid"); return; }
        run(c, () -> {
            Context ctx = getContext();
            // In shared mode only the current user's uid is deleted. Any other uid still resolves
            // with ok true, and nothing is removed.
            if (!SharedMode.on(ctx) || uid.equals(SharedMode.currentVaultUid(ctx))) {
                VaultKeys.drop(ctx, uid);
            }
            JSObject out = new JSObject();
            out.put("ok", true);
            c.resolve(out);
        });
    }

    @PluginMethod
    public void destroy(PluginCall c) {
        run(c, () -> {
            // In shared mode the files and the wrap key are kept. The reply reports this with
            // kept: true instead of rejecting.
            if (SharedMode.on(getContext())) {
                // в общем режиме ключи не удаляем
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("kept", true);
                c.resolve(out);
                return;
            }
            // Deletes every uid's file and the wrap key. The next key() call then starts from a
            // new wrap key.
            VaultKeys.destroy(getContext());
            JSObject out = new JSObject();
            out.put("ok", true);
            c.resolve(out);
        });
    }
}
