/*
 * Exposes the app-lock settings to the web page in a Capacitor WebView as JS methods under
 * ElletixLock. Every method hands its work to ui(). On the UI thread, ui() first checks the
 * WebView's current URL with trusted(). Except for status and confirm, it then refuses in shared
 * mode, and only after both checks does it run the work. The work changes state through AppLock,
 * LockStore, Pin and Bio, and most successes resolve with the full status() snapshot so the page
 * redraws from one object. Changes that weaken protection must pass AppLock.verify first, and a
 * failed or dismissed prompt rejects with "cancelled".
 */
package ru.elletix.app.lock;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.shared.SharedMode;

/**
 * JS-интерфейс защиты. Берём origin из getUrl() самого нативного WebView и пускаем только
 * наш хост на странице ТОЧНО /settings/security (+ /pc для status и confirm),
 * любой другой → forbidden_origin.
 * Все пользовательские вызовы — только на UI-потоке.
 */
@CapacitorPlugin(name = "ElletixLock")
public class LockPlugin extends Plugin {

    /**
     * Compared by equality, not prefix, so subpages such as "/settings/security/x" are rejected
     * with forbidden_origin.
     */
    private static final String TRUSTED_PATH = "/settings/security";
    private static final String PC_PATH = "/settings/security/pc";

    /** origin = наш хост + путь точно одного из разделов. */
    private boolean trusted(PluginCall call) {
        // Default overload: only TRUSTED_PATH passes, never PC_PATH.
        return trusted(call, false);
    }

    private boolean trusted(PluginCall call, boolean pc) {
        String url = null;
        try {
            // Any failure reading the URL leaves url null, so the check below fails and the call
            // is rejected instead of run.
            url = getBridge().getWebView().getUrl();
        } catch (Exception ignored) {
        }
        Uri u = url != null ? Uri.parse(url) : null;
        String path = u != null ? u.getPath() : null;
        // A path longer than one character loses one trailing slash: "/settings/security/" becomes
        // "/settings/security", while "/" stays as it is.
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // All parts must hold: https scheme, the exact host, no explicit port (getPort() returns
        // -1 only when none is given, so ":443" fails) and a matching path. Since && binds tighter
        // than ||, PC_PATH counts only when pc is true.
        boolean ok = u != null
                && "https".equals(u.getScheme())
                && "crm.example".equals(u.getHost())
                && u.getPort() == -1
                && (TRUSTED_PATH.equals(path) || pc && PC_PATH.equals(path));
        // The rejection happens here, so callers only return on false and must not reject the call
        // a second time.
        if (!ok) {
            call.reject("Доступно только на странице «Безопасность» в кабинете cabinet.example", "forbidden_origin");
        }
        return ok;
    }

    /** Любой разговор с пользователем — на UI-потоке; trusted проверяется там же. */
    private void ui(PluginCall call, Runnable work) {
        ui(call, false, work);
    }

    private void ui(PluginCall call, boolean pc, Runnable work) {
        // The origin check runs inside the posted runnable, so the WebView is read on the UI
        // thread as Android requires, right before the work runs.
        getActivity().runOnUiThread(() -> {
            if (!trusted(call, pc)) return;
            // Shared mode blocks only the Security-page methods; with pc true (status and confirm)
            // the work runs even in shared mode.
            if (!pc && SharedMode.on(getContext())) {
                call.reject("На общем телефоне у каждой свой ПИН — он задаётся на экране «Кто работает?»",
                        "shared");
                return;
            }
            // Only exceptions thrown while work runs synchronously become an "error" rejection;
            // prompt callbacks that fire later run outside this try.
            try {
                work.run();
            } catch (Exception e) {
                call.reject("Не получилось — попробуйте ещё раз", "error");
            }
        });
    }

    private AppCompatActivity act() {
        return getActivity();
    }

    /**
     * Static so it can be built from any Context; every field is read fresh, so a call that just
     * changed state returns the state after its change.
     */
    static JSObject status(Context c) {
        JSObject o = new JSObject();
        boolean hasPin = Pin.has(c);
        o.put("enabled", AppLock.enabled(c));
        o.put("hasPin", hasPin);
        // pinLen is 0 without a PIN; otherwise Pin.length gives a value from 4 to 6.
        o.put("pinLen", hasPin ? Pin.length(c) : 0);
        long set = LockStore.num(c, "pinSetAt");
        // pinSetAt holds epoch milliseconds; a missing value (0) or no PIN gives JSON null,
        // otherwise a UTC string, e.g. a stored 1000 becomes 1970-01-01T00:00:01Z.
        if (hasPin && set > 0) {
            SimpleDateFormat f = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            o.put("pinSetAt", f.format(new Date(set)));
        } else {
            o.put("pinSetAt", JSObject.NULL);
        }
        o.put("method", AppLock.method(c));
        o.put("bioAvailable", Bio.available(c));
        o.put("bioKind", Bio.kind(c));
        o.put("minutes", AppLock.minutes(c));
        o.put("screenOff", AppLock.screenOff(c));
        o.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        o.put("appVersion", BuildConfig.VERSION_NAME);
        o.put("blocked", AppLock.blockRemaining(c) > 0);
        JSObject policy = new JSObject();
        policy.put("required", AppLock.required(c));
        int max = AppLock.maxMinutes(c);
        // A maxMinutes of 0 or less means no cap and is sent to the page as null.
        policy.put("maxMinutes", max > 0 ? max : JSObject.NULL);
        JSArray by = new JSArray();
        String raw = LockStore.str(c, "requiredBy");
        // requiredBy is kept as one newline-joined string; the empty check yields an empty array,
        // since "".split("\n") would give one empty element.
        if (!raw.isEmpty()) {
            for (String s : raw.split("\n")) by.put(s);
        }
        policy.put("requiredBy", by);
        policy.put("place", LockStore.str(c, "place"));
        o.put("policy", policy);
        return o;
    }

    private void ok(PluginCall call) {
        call.resolve(status(getContext()));
    }

    private void cancelled(PluginCall call) {
        call.reject("Отменено", "cancelled");
    }

    /* ---- методы, разрешённые и на /pc ---- */

    @PluginMethod
    public void status(PluginCall call) {
        ui(call, true, () -> {
            // Refreshes AppLock before the snapshot so the returned status reflects its latest
            // state.
            AppLock.refresh(act(), false);
            ok(call);
        });
    }

    /* ---- только страница «Безопасность» ---- */

    @PluginMethod
    public void setEnabled(PluginCall call) {
        // Boolean.TRUE.equals also covers a null from getBoolean, so anything but true means off.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        ui(call, () -> {
            Context c = getContext();
            if (on) {
                // Already in the requested state: resolve with status and show no prompt.
                if (AppLock.enabled(c)) { ok(call); return; }
                // Turning on goes through AppLock.setup; its callback resolves on success and
                // rejects as cancelled otherwise.
                AppLock.setup(act(), "Отмена", good -> {
                    if (good) ok(call); else cancelled(call);
                });
            } else {
                if (!AppLock.enabled(c)) { ok(call); return; }
                // A required policy refuses turning off before any prompt is shown.
                if (AppLock.required(c)) {
                    call.reject("Защита обязательна в вашей точке — так решила владелица. Выключить нельзя.", "required");
                    return;
                }
                // Turning off needs a passed verify, and disable runs only after a good result.
                AppLock.verify(act(), "Выключить защиту", good -> {
                    if (!good) { cancelled(call); return; }
                    AppLock.disable(getContext());
                    ok(call);
                });
            }
        });
    }

    @PluginMethod
    public void setMethod(PluginCall call) {
        // Any value other than "bio", including a missing one, becomes "pin".
        String m = "bio".equals(call.getString("method", "pin")) ? "bio" : "pin";
        ui(call, () -> {
            Context c = getContext();
            if (!AppLock.enabled(c)) {
                call.reject("Сначала включите защиту", "disabled");
                return;
            }
            // Switching to PIN needs no prompt. Switching to biometrics first checks that they are
            // available and then needs a successful Bio prompt before "bio" is stored.
            if ("pin".equals(m)) {
                LockStore.put(c, "method", "pin");
                AppLock.report(c.getApplicationContext(), true);
                ok(call);
                return;
            }
            if (!Bio.available(c)) {
                call.reject("На телефоне не настроен отпечаток или лицо — добавьте в настройках Android",
                        "no_bio");
                return;
            }
            Bio.ask(act(), "Вход по " + Bio.label(c), "Подтвердите, чтобы включить",
                    new Bio.Cb() {
                        @Override public void ok() {
                            LockStore.put(getContext(), "method", "bio");
                            AppLock.report(getContext().getApplicationContext(), true);
                            // Qualified because the anonymous Bio.Cb has its own ok(), which would
                            // shadow the plugin's method.
                            LockPlugin.this.ok(call);
                        }
                        @Override public void fail(int code, CharSequence msg) {
                            cancelled(call);
                        }
                    });
        });
    }

    @PluginMethod
    public void setMinutes(PluginCall call) {
        int m = call.getInt("minutes", 5);
        ui(call, () -> {
            Context c = getContext();
            // Checked inside ui so an origin failure is still reported first as forbidden_origin.
            // Only 1, 5 or 15 pass.
            if (m != 1 && m != 5 && m != 15) {
                call.reject("Можно 1, 5 или 15 минут", "bad");
                return;
            }
            int max = AppLock.maxMinutes(c);
            // Policy cap: with max 5, a request for 15 is rejected as limit; a max of 0 or less
            // means no cap.
            if (max > 0 && m > max) {
                call.reject("В точке — не дольше " + max + " мин: так решила владелица", "limit");
                return;
            }
            Runnable apply = () -> {
                LockStore.put(getContext(), "minutes", m);
                AppLock.report(getContext().getApplicationContext(), true);
                ok(call);
            };
            // Only a longer timeout while protection is on needs verify: going from 5 to 15
            // prompts, while going from 5 to 1 applies at once.
            if (m > AppLock.minutes(c) && AppLock.enabled(c)) {
                AppLock.verify(act(), "Закрывать реже", good -> {
                    if (good) apply.run(); else cancelled(call);
                });
            } else {
                apply.run();
            }
        });
    }

    @PluginMethod
    public void setScreenOff(PluginCall call) {
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        ui(call, () -> {
            Context c = getContext();
            Runnable apply = () -> {
                LockStore.put(getContext(), "screenOff", on);
                AppLock.report(getContext().getApplicationContext(), true);
                ok(call);
            };
            // Only switching screen-off locking from on to off while protection is enabled
            // prompts; turning it on, or any change while disabled, applies directly.
            if (!on && AppLock.screenOff(c) && AppLock.enabled(c)) {
                AppLock.verify(act(), "Не закрывать при выключении экрана", good -> {
                    if (good) apply.run(); else cancelled(call);
                });
            } else {
                apply.run();
            }
        });
    }

    @PluginMethod
    public void changePin(PluginCall call) {
        ui(call, () -> {
            if (!AppLock.enabled(getContext())) {
                call.reject("Сначала включите защиту", "disabled");
                return;
            }
            AppLock.changePin(act(), good -> {
                if (good) ok(call); else cancelled(call);
            });
        });
    }

    /* ---- подтверждение на /pc ---- */

    @PluginMethod
    public void confirm(PluginCall call) {
        ui(call, true, () -> {
            // With protection off the call resolves rather than rejects, with verified false, so
            // the page can tell "nothing to confirm" apart from a cancelled prompt.
            if (!AppLock.enabled(getContext())) {
                // защита не включена — подтверждать нечего
                JSObject r = new JSObject();
                r.put("verified", false);
                r.put("enabled", false);
                call.resolve(r);
                return;
            }
            AppLock.verify(act(), "Войти на компьютере", good -> {
                if (!good) { cancelled(call); return; }
                JSObject r = new JSObject();
                r.put("verified", true);
                r.put("enabled", true);
                call.resolve(r);
            });
        });
    }
}
