/*
 * Exposes three web-callable methods to the page shown in the app's WebView. Each one first passes
 * through ui(), which reads the current page URL on the main thread through path() and rejects the
 * call unless the page is on the expected https host; enter and switchUser also require the
 * /device page. enter fetches /shared on SharedMode.IO, classifies the result as a SharedRules.Act
 * and posts the outcome to SharedMode.MAIN, then either enters shared mode or rejects. switchUser
 * leaves shared mode at once, and status reports the shared flag, the current member, the return
 * timer and the time left.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge между web (страница «Приложение и офлайн») и SharedMode.
 *
 * Web зовёт:  window.Capacitor.registerPlugin('ElletixShared')
 *             → Shared.enter() / .switchUser() / .status()
 *
 * status доступен на любой странице кабинета, enter и switchUser — только на /device.
 *
 * Все методы на главном треде, сеть уходит на IO.
 */
@CapacitorPlugin(name = "ElletixShared")
public class SharedPlugin extends Plugin {

    private static final String DEVICE_PATH = "/device";

    /** Путь текущей страницы web, если она открыта по https на нашем хосте без порта;
     *  иначе null. */
    private String path(PluginCall call) {
        String url = null;
        // Any exception while reading the URL leaves url null, and path() then returns null, so
        // the call is rejected as forbidden_origin.
        try { url = getBridge().getWebView().getUrl(); } catch (Exception ignore) { }
        Uri u = url == null ? null : Uri.parse(url);
        // All three checks must pass: http on the right host fails, and so does the right host
        // with an explicit port such as :8443, because getPort() is -1 only when no port is
        // written.
        if (u == null || !"https".equals(u.getScheme())
                || !"crm.example".equals(u.getHost()) || u.getPort() != -1)
            return null;
        String p = u.getPath();
        // An empty path becomes "/", and one trailing slash is dropped: "/device/" becomes
        // "/device", while "/" stays "/" because of the length check.
        if (p == null || p.isEmpty()) p = "/";
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** Гейт на главном треде (здесь читается путь web), затем action.
     *  deviceOnly — разрешено только на странице /device. */
    private void ui(PluginCall call, boolean deviceOnly, Runnable action) {
        // WebView methods such as getUrl must run on the UI thread. The gate and the action run in
        // the same posted block, so the page that was checked is the one current when the action
        // starts.
        getActivity().runOnUiThread(() -> {
            String p = path(call);
            if (p == null || (deviceOnly && !DEVICE_PATH.equals(p))) {
                call.reject("Доступно только на странице «Приложение и офлайн» в кабинете portal.example",
                    "forbidden_origin");
                return;
            }
            // Only exceptions thrown synchronously by the action become an "error" rejection. Work
            // the action hands to other threads reports its own result.
            try { action.run(); }
            catch (Exception e) { call.reject("Не получилось — попробуйте ещё раз", "error"); }
        });
    }

    private AppCompatActivity act() { return getActivity(); }

    @PluginMethod
    public void enter(PluginCall call) {
        ui(call, true, () -> {
            AppCompatActivity a = act();
            // DevApi.get receives the application context on the IO thread; the activity a is kept
            // for SharedMode.enter, which runs back on the main thread.
            Context ctx = a.getApplicationContext();
            SharedMode.IO.execute(() -> {
                DevApi.Res r = DevApi.get(ctx, "/shared");
                SharedRules.Act act = r.act();
                // Classification happens on IO, and only the enum and the response cross back to
                // MAIN. SharedMode and the call are touched only there.
                SharedMode.MAIN.post(() -> {
                    if (act == SharedRules.Act.OK) {
                        SharedMode.enter(a, r.json);
                        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
                    } else if (act == SharedRules.Act.OFFLINE || act == SharedRules.Act.TEMPORARY
                            || act == SharedRules.Act.RATE) {
                        // 429 — наравне с временной ошибкой и отсутствием сети.
                        call.reject("Нет связи с portal.example — проверьте интернет", "offline");
                    } else {
                        // Остальные исходы: ответ пришёл, но устройство не в общем режиме.
                        call.reject("Устройство ещё не общее — сделайте его общим в «Это устройство»",
                            "not_shared");
                    }
                });
            });
        });
    }

    @PluginMethod
    public void switchUser(PluginCall call) {
        ui(call, true, () -> {
            // A device that is not shared gets a not_shared rejection and never reaches
            // SharedMode.leave.
            if (!SharedMode.on(getContext())) {
                call.reject("Это не общее устройство", "not_shared");
                return;
            }
            SharedMode.leave(act(), true);
            JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        ui(call, false, () -> {
            Context ctx = getContext();
            boolean on = SharedMode.on(ctx);
            // Имя только если включено; без имени member — null.
            String name = on ? SharedMode.currentName() : null;
            JSObject member;
            if (name != null) {
                member = new JSObject();
                member.put("name", name);
            } else {
                member = null;
            }
            JSObject o = new JSObject();
            o.put("shared", on);
            // member is sent as JSON null instead of being left out, so the web side always sees
            // the key.
            if (member != null) o.put("member", member);
            else o.put("member", JSObject.NULL);
            // When shared mode is off, both numbers are 0.
            o.put("returnMin", on ? SharedMode.returnMin(ctx) : 0);
            long left = on ? SharedMode.leftMs(ctx) : 0;
            // A negative leftMs is sent as null. Otherwise the value is whole seconds with the
            // remainder dropped, e.g. 90500 ms gives 90.
            o.put("leftSec", left < 0 ? JSObject.NULL : left / 1000);
            call.resolve(o);
        });
    }
}
