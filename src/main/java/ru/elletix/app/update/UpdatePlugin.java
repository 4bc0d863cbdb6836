/*
 * Lets the web page read the app's self-update state and ask for a check, through a Capacitor
 * plugin named ElletixUpdate. Each method first moves to the UI thread, where trusted() reads the
 * WebView's current URL and rejects the call with code forbidden_origin unless that URL is the
 * cabinet's device page. Accepted calls answer with the JSON that Updater.status builds. check
 * resolves only when Updater calls back after the check ends. install hands the downloaded file to
 * the system installer and resolves only once Updater reports that it is enabled and the install
 * is ready.
 */
package ru.elletix.app.update;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ElletixUpdate")
public class UpdatePlugin extends Plugin {

    // Принимаем только страницу «Приложение и офлайн» в кабинете (точный хост, без порта, точный путь).
    private static final String TRUSTED_PATH = "/device";

    // Статус и установку отдаём только странице «Приложение и офлайн» в кабинете.
    private boolean trusted(PluginCall call) {
        // The URL comes from the WebView itself, not from the call's arguments. If getUrl throws,
        // url stays null and the check fails.
        String url = null;
        try { url = getBridge().getWebView().getUrl(); } catch (Exception ignore) {}
        Uri u = url != null ? Uri.parse(url) : null;
        String path = u != null ? u.getPath() : null;
        // A trailing slash is dropped, so "/device/" becomes "/device" and still matches. The
        // length > 1 guard leaves a bare "/" as it is.
        if (path != null && path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean ok = u != null
                && "https".equals(u.getScheme())
                && "crm.example".equals(u.getHost())
                && u.getPort() == -1
                && TRUSTED_PATH.equals(path);
        // On failure the call is rejected here, so callers only need to return when this gives
        // false.
        if (!ok) call.reject("Доступно только на странице «Приложение и офлайн» в кабинете cabinet.example", "forbidden_origin");
        return ok;
    }

    private void resolveStatus(PluginCall call) {
        // If building the status throws, the call still resolves, but with an empty object instead
        // of rejecting.
        try { call.resolve(JSObject.fromJSONObject(Updater.status(getContext()))); }
        catch (Exception e) { call.resolve(new JSObject()); }
    }

    /** Текущее состояние самообновления и его готовность. */
    @PluginMethod
    public void status(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            resolveStatus(call);
        });
    }

    /** Принудительно проверить обновление. */
    @PluginMethod
    public void check(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            if (!Updater.enabled()) {
                // When self-update is disabled, updates come through a store channel, and the call
                // is rejected with code "rustore".
                call.reject("Обновления этой версии приходят через RuStore", "rustore");
                return;
            }
            // The call stays pending until Updater runs the callback, which then resolves it with
            // the fresh status.
            Updater.check(getContext(), true, () -> resolveStatus(call));
        });
    }

    /** Установить скачанное обновление, если оно готово. */
    @PluginMethod
    public void install(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            // A disabled updater is treated like one with nothing downloaded: both cases give
            // no_update.
            if (!Updater.enabled() || !Updater.installReady()) {
                call.reject("Нечего устанавливать — сначала проверьте обновление", "no_update");
                return;
            }
            Updater.install(getActivity());
            resolveStatus(call);
        });
    }
}
