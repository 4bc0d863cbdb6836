/*
 * Bridges a web page's JavaScript to native call-handling features: registering the phone,
 * enabling the work phone service, syncing the number database, opening permission and system
 * settings screens, the default dialer role, call recording checks and an overlay preview. Every
 * exposed method first asks `trusted` whether the WebView is on an https page at one fixed host
 * and one of the listed paths; otherwise the call is rejected. Almost every method answers with
 * the snapshot built by the static `status(Context)`, so the page gets fresh state after each
 * action. Blocking work runs on `Calls.IO`, and screens launched for a result keep the call open
 * until `actCb` resolves it. Lifecycle hooks keep `Calls.appVisible` current, restart the service
 * and trigger a sync when the app comes back to the foreground.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;

/**
 * Each alias groups the Android permissions that are requested together, and `request()` and
 * `getPermissionState` address them by these names. So `calllog` asks for the call log and phone
 * state in one dialog, while `audio` and `audioOld` are picked by SDK level.
 */
@CapacitorPlugin(
    name = "ElletixCalls",
    permissions = {
        @Permission(alias = "calllog", strings = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE }),
        @Permission(alias = "contacts", strings = Manifest.permission.READ_CONTACTS),
        @Permission(alias = "call", strings = Manifest.permission.CALL_PHONE),
        @Permission(alias = "sms", strings = Manifest.permission.SEND_SMS),
        @Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS),
        @Permission(alias = "mic", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(alias = "camera", strings = Manifest.permission.CAMERA),
        @Permission(alias = "audio", strings = Manifest.permission.READ_MEDIA_AUDIO),
        @Permission(alias = "audioOld", strings = Manifest.permission.READ_EXTERNAL_STORAGE),
    }
)
public class CallsPlugin extends Plugin {

    /** Пути кабинета, с которых WebView вправе управлять звонками. */
    private static final String[] TRUSTED_PATHS = {
        "/calls/phone", "/settings/calls", "/salon/settings/calls"};

    // Runs once when the bridge loads the plugin. Notification channels are set up first, then
    // `Calls.onAppStart` runs; both get the application context rather than the activity.
    @Override
    public void load() {
        Context app = getContext().getApplicationContext();
        Notify.channels(app);
        Calls.onAppStart(app);
    }

    @Override
    protected void handleOnResume() {
        // `Calls.appVisible` is a shared static flag. It is set true here and false in
        // `handleOnPause`.
        Calls.appVisible = true;
        Dialer.syncLauncher(getContext());
        // `checkLogout` runs on both resume and pause, so each visibility change is checked.
        Calls.checkLogout(getContext());
        // The service is started only while the work phone is enabled.
        if (Store.enabled(getContext())) WorkPhoneService.start(getContext());
        // Не даём базе устареть: открыл приложение — база актуальна.
        if (Store.enabled(getContext())
                && System.currentTimeMillis() - NumbersDb.syncedAt(getContext()) > 120_000L) {
            Context app = getContext().getApplicationContext();
            // The sync runs on the IO executor and captures only the application context, so the
            // UI thread is not blocked. Any `Throwable` is swallowed, so a failed background sync
            // cannot break resume. Example: a last sync 3 minutes ago gives 180000 > 120000, so a
            // non-full sync starts.
            Calls.IO.execute(() -> { try { Calls.sync(app, false); } catch (Throwable ignored) {} });
        }
        SmsSender.reportStatusAsync(getContext());
        // Listeners on the page get a fresh status snapshot on every resume, after the service
        // start and the SMS status report have been issued.
        notifyListeners("status", status(getContext()));
    }

    // Returning `null` leaves the WebView to load the URL normally; returning `true` consumes it.
    // Only `tel:` links are intercepted, and only while `Dialer.ours` is true; they go as
    // `ACTION_DIAL` to `DialerActivity` in a new task. Any exception falls back to `null`, so a
    // failed launch lets the default handling run.
    @Override
    public Boolean shouldOverrideLoad(Uri url) {
        try {
            if (url == null || !"tel".equalsIgnoreCase(url.getScheme())) return null;
            Context ctx = getContext();
            if (!Dialer.ours(ctx)) return null;
            // Ссылки tel: из веба открываем в своём наборе номера.
            Intent it = new Intent(Intent.ACTION_DIAL, url)
                .setClass(ctx, DialerActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Throwable t) { return null; }
    }

    @Override
    protected void handleOnPause() {
        // Clearing the visibility flag pairs with setting it in `handleOnResume`.
        Calls.appVisible = false;
        Calls.checkLogout(getContext());
    }

    /** URL текущей страницы берём из нативного WebView на UI-потоке;
     *  ждём не дольше двух секунд. */
    private String currentUrl() {
        // The one-element array lets the UI-thread lambda hand back its result. The latch is
        // counted down in `finally`, so the waiting thread is released even if `getUrl` throws.
        final String[] out = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(() -> {
            try { out[0] = getBridge().getWebView().getUrl(); }
            finally { latch.countDown(); }
        });
        // On timeout or interruption the method returns whatever `out[0]` holds. That is `null` if
        // the lambda has not run yet, and `trusted` then rejects.
        try { latch.await(2, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return out[0];
    }

    // Returns true only when the current page URL is https, has the fixed host, has no explicit
    // port and has an allowed path. `Uri.getPort` gives -1 when no port is written, so a URL that
    // spells out `:443` is rejected as well. On failure the call is already rejected with
    // `forbidden_origin`, so every caller must return at once without touching the call again.
    private boolean trusted(PluginCall call) {
        final String url = currentUrl();
        Uri u = url != null ? Uri.parse(url) : null;
        if (u != null && "https".equals(u.getScheme())
                && "crm.example".equals(u.getHost())
                && u.getPort() == -1
                && trustedPath(u.getPath())) {
            return true;
        }
        call.reject("Доступно только на странице «Звонки на этом телефоне» в кабинете cabinet.example",
            "forbidden_origin");
        return false;
    }

    /** Сравнение по точному пути, а не по префиксу; завершающий слэш
     *  отбрасывается. */
    static boolean trustedPath(String path) {
        // A null path, as for a URL that has none, never matches.
        if (path == null) return false;
        // Only one trailing slash is removed, and a bare slash is kept. So `/calls/phone/` becomes
        // `/calls/phone` and matches, `/` stays `/`, and `/calls/phone/extra` still fails.
        if (path.endsWith("/") && path.length() > 1) path = path.substring(0, path.length() - 1);
        for (String p : TRUSTED_PATHS) {
            if (p.equals(path)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Статус
    // ------------------------------------------------------------------

    static JSObject status(Context ctx) {
        // Builds the snapshot returned by nearly every method and sent on resume. Fields that
        // depend on registration fall back to empty or zero values when the phone is not
        // registered, so the database and outbox are not read in that case.
        JSObject r = new JSObject();
        boolean registered = Store.registered(ctx);
        // `supported` means API level 29 or higher, the same bound that gates the call screening
        // role in `request`.
        r.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        r.put("sdk", Build.VERSION.SDK_INT);
        r.put("maker", Perms.maker());
        r.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("appVersion", BuildConfig.VERSION_NAME);

        r.put("registered", registered);
        r.put("enabled", Store.enabled(ctx));
        r.put("place", registered ? NumbersDb.place(ctx) : "");
        r.put("count", registered ? NumbersDb.count(ctx) : 0);
        long synced = registered ? NumbersDb.syncedAt(ctx) : 0L;
        // `syncedAt` is an ISO string, or JSON null when the timestamp is not positive.
        // `syncedText` is always computed, even from 0.
        r.put("syncedAt", synced > 0 ? Tracker.iso(synced) : JSONObject.NULL);
        r.put("syncedText", Fmt.agoShort(synced, System.currentTimeMillis()));
        r.put("lastError", Store.str(ctx, "lastError", ""));
        r.put("scope", Store.scope(ctx));

        r.put("serviceRunning", WorkPhoneService.running);
        r.put("pending", registered ? Outbox.size(ctx) : 0);

        r.put("smsCapable", SmsSender.capable(ctx));
        // Device and recording data share one try block. If a step throws, the keys already put
        // stay, the `rec` object is not added, and the fields after the block are still filled.
        try {
            r.put("device", new JSObject(Device.json(ctx).toString()));

            // Запись звонков.
            JSObject rec = new JSObject();
            rec.put("on", registered && Rec.on(ctx));
            rec.put("method", Rec.method(ctx));
            rec.put("audioPerm", RecFinder.audioPerm(ctx));
            rec.put("micPerm", Calls.hasPerm(ctx, Manifest.permission.RECORD_AUDIO));
            rec.put("a11y", KlRecordService.enabled(ctx));
            rec.put("a11yConnected", KlRecordService.connected());
            rec.put("pending", registered ? Rec.pending(ctx) : 0);
            JSONObject last = Rec.last(ctx);
            if (last != null) rec.put("last", new JSObject(last.toString()));
            r.put("rec", rec);
        } catch (Exception ignored) {}
        String wiped = Store.str(ctx, "wipedReason", "");
        // `wipedReason` is added only when a non-empty reason is stored, so the page sees the key
        // only when it has a value.
        if (!wiped.isEmpty()) r.put("wipedReason", wiped);
        JSArray perms = Perms.list(ctx);
        r.put("perms", perms);
        // Сколько обязательных разрешений выдано из общего числа.
        int ok = 0, total = 0;
        for (int i = 0; i < perms.length(); i++) {
            JSONObject x = perms.optJSONObject(i);
            if (x != null && x.optBoolean("required", false)) {
                total++;
                if (x.optBoolean("granted", false)) ok++;
            }
        }
        r.put("ready", ok);
        r.put("readyOf", total);
        try {
            // The dialer section has its own try, so a failure there leaves the rest of the
            // snapshot intact.
            r.put("dialer", new JSObject(Dialer.json(ctx).toString()));
        } catch (Exception ignored) {}
        return r;
    }

    @PluginMethod
    public void status(PluginCall call) {
        if (!trusted(call)) return;
        // Returns the same snapshot as the static builder, once the page check has passed.
        call.resolve(status(getContext()));
    }

    // ------------------------------------------------------------------
    // Разрешения — по одному, по запросу кабинета.
    // ------------------------------------------------------------------

    @PluginMethod
    public void request(PluginCall call) {
        // Handles one permission id per call. When a dialog or screen opens, the method returns
        // without resolving, and `permCb` or `actCb` resolves later with status. Every `break`
        // falls through to an immediate resolve with the current status, including when nothing
        // needed doing.
        if (!trusted(call)) return;
        // A missing id becomes an empty string, which reaches the default branch and is rejected
        // as `bad_id`.
        String id = call.getString("id", "");
        Context ctx = getContext();

        switch (id) {
            case "calllog":
                // журнал звонков и состояние телефона — один алиас, один запрос
                if (getPermissionState("calllog") != PermissionState.GRANTED) {
                    // The `asked_` flag records that the system dialog was already shown once.
                    // Only when the alias is denied and was asked before does the user go to the
                    // app details screen. If that screen cannot launch, the code asks through the
                    // dialog again.
                    if (getPermissionState("calllog") == PermissionState.DENIED
                            && Store.flag(ctx, "asked_calllog", false)
                            && launch(call, Perms.appDetails(ctx))) return;
                    // The flag is set before requesting, so the next denied answer leads to app
                    // details instead of the dialog.
                    Store.putFlag(ctx, "asked_calllog", true);
                    requestPermissionForAlias("calllog", call, "permCb");
                    return;
                }
                break;

            case "contacts":
            case "call":
            case "mic":
            case "camera":
            case "sms":
                // These aliases equal the id, so the flag key is `asked_` plus the id, for example
                // `asked_sms`.
                if (getPermissionState(id) != PermissionState.GRANTED) {
                    if (getPermissionState(id) == PermissionState.DENIED
                            && Store.flag(ctx, "asked_" + id, false)
                            && launch(call, Perms.appDetails(ctx))) return;
                    Store.putFlag(ctx, "asked_" + id, true);
                    requestPermissionForAlias(id, call, "permCb");
                    return;
                }
                break;

            case "audio": {
                // On API 33 and higher, `READ_MEDIA_AUDIO` is requested; below that,
                // `READ_EXTERNAL_STORAGE`. The flag key follows the alias, so `asked_audio` and
                // `asked_audioOld` are kept apart.
                String aliasAudio = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "audio" : "audioOld";
                if (getPermissionState(aliasAudio) != PermissionState.GRANTED) {
                    if (getPermissionState(aliasAudio) == PermissionState.DENIED
                            && Store.flag(ctx, "asked_" + aliasAudio, false)
                            && launch(call, Perms.appDetails(ctx))) return;
                    Store.putFlag(ctx, "asked_" + aliasAudio, true);
                    requestPermissionForAlias(aliasAudio, call, "permCb");
                    return;
                }
                break;
            }

            case "notifications":
                // This checks whether notifications are enabled at all, not the runtime
                // permission, so notifications switched off in settings also lead here.
                if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                    // На Android 13+ системное окно показываем один раз,
                    // дальше ведём в настройки уведомлений.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && getPermissionState("notifications") != PermissionState.GRANTED
                            && !Store.flag(ctx, "asked_notifications", false)) {
                        Store.putFlag(ctx, "asked_notifications", true);
                        requestPermissionForAlias("notifications", call, "permCb");
                        return;
                    }
                    // Below API 33, or after the one dialog, the notification settings screen
                    // opens. If it cannot start, the call resolves with status.
                    if (launch(call, Perms.notificationSettings(ctx))) return;
                }
                break;

            case "overlay":
                // The per-package overlay screen opens only while drawing over other apps is not
                // yet allowed.
                if (!Overlay.can(ctx)
                        && launch(call, Perms.pkg(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ctx)))
                    return;
                break;

            case "fullscreen":
                // The full screen intent setting exists only from API 34; on lower levels this id
                // resolves at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !Perms.fullscreen(ctx)
                        && launch(call,
                            Perms.pkg(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, ctx)))
                    return;
                break;

            case "battery":
                // `Perms.batteryList` gives candidate screens, which `launchFirst` tries in order
                // until one starts.
                if (!Perms.battery(ctx) && launchFirst(call, Perms.batteryList(ctx))) return;
                break;

            case "autostart":
                // разрешить нельзя — только дотянуться
                Store.putFlag(ctx, "visited_autostart", true);
                if (launchFirst(call, Perms.autostart(ctx))) return;
                break;

            case "xiaomi_popup":
                Store.putFlag(ctx, "visited_xiaomi_popup", true);
                if (launchFirst(call, Perms.xiaomiPopup(ctx))) return;
                break;

            case "recorder":
                Store.putFlag(ctx, "visited_recorder", true);
                if (launchFirst(call, Perms.recorder(ctx))) return;
                break;

            case "a11y":
                // тумблер ставится в системных настройках — уйти нужно всё равно
                Store.putFlag(ctx, "visited_a11y", true);
                // The settings screen is skipped when `KlRecordService` is already enabled, but
                // the visited flag is set either way.
                if (!KlRecordService.enabled(ctx)
                        && launchFirst(call, Perms.a11y(ctx))) return;
                break;

            case "screening":
                // `RoleManager` exists from API 29. While the role is available and not held, the
                // role request dialog is tried first and the default apps settings screen second.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    RoleManager rm = ctx.getSystemService(RoleManager.class);
                    if (rm != null
                            && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                            && !rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                        if (launch(call, rm.createRequestRoleIntent(
                                RoleManager.ROLE_CALL_SCREENING))) return;
                        if (launch(call, new Intent(
                                Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))) return;
                    }
                }
                break;

            default:
                call.reject("Неизвестное разрешение", "bad_id");
                return;
        }

        call.resolve(status(ctx));
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        if (!trusted(call)) return;
        Context ctx = getContext();
        // Unlike `request`, these screens start with `startActivity`, not for result, so the call
        // resolves right after the first screen starts without waiting for the user to return. An
        // unknown or missing id opens the app details screen.
        String id = call.getString("id", "app");
        List<Intent> list;
        switch (id) {
            case "dialer":
                list = Collections.singletonList(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                break;
            case "overlay":
                list = Collections.singletonList(
                    Perms.pkg(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ctx));
                break;
            case "recorder":
                Store.putFlag(ctx, "visited_recorder", true);
                list = Perms.recorder(ctx);
                break;
            case "battery":
                list = Perms.batteryList(ctx);
                break;
            case "accessibility":
                list = Collections.singletonList(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                break;
            case "a11y":
                Store.putFlag(ctx, "visited_a11y", true);
                list = Perms.a11y(ctx);
                break;
            case "screening":
                list = Collections.singletonList(new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS));
                break;
            case "xiaomi_popup":
                Store.putFlag(ctx, "visited_xiaomi_popup", true);
                list = Perms.xiaomiPopup(ctx);
                break;
            case "notifications":
                list = Collections.singletonList(Perms.notificationSettings(ctx));
                break;
            case "autostart":
                Store.putFlag(ctx, "visited_autostart", true);
                list = Perms.autostart(ctx);
                break;
            default:
                list = Collections.singletonList(Perms.appDetails(ctx));
                break;
        }
        // Открываем первый экран, который удалось запустить.
        for (Intent intent : list) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
                call.resolve(status(ctx));
                return;
            } catch (Exception ignored) {}
        }
        call.resolve(status(ctx));
    }

    /** Запускает первый экран из списка, который удалось открыть. */
    private boolean launchFirst(PluginCall call, List<Intent> list) {
        // Returns false for an empty list or when every intent fails, so the caller falls through
        // to resolving with status.
        for (Intent i : list) if (launch(call, i)) return true;
        return false;
    }

    // Capacitor calls this after the permission dialog closes, whatever the answer. Because new
    // grants may let the service run, it is started again if enabled, and the SMS status is
    // reported before the call resolves.
    @PermissionCallback
    private void permCb(PluginCall call) {
        // после выдачи разрешений сервис может заработать сейчас
        Context ctx = getContext();
        if (Store.enabled(ctx)) WorkPhoneService.start(ctx);
        SmsSender.reportStatusAsync(ctx);
        call.resolve(status(ctx));
    }

    // Resolves calls left open by `launch` once the launched screen returns. The null check covers
    // a callback without a saved call. The dialer launcher is synced first, since the screen may
    // have changed the default dialer role.
    @ActivityCallback
    private void actCb(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Dialer.syncLauncher(getContext());
        call.resolve(status(getContext()));
    }

    // Starts the intent for result with `actCb` as the callback, which keeps the call open. Any
    // exception, such as no matching activity, returns false so callers can try the next option.
    private boolean launch(PluginCall call, Intent intent) {
        try {
            startActivityForResult(call, intent, "actCb");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Регистрация
    // ------------------------------------------------------------------

    @PluginMethod
    public void register(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        String label = call.getString("label", null);
        // `Calls.register` runs on `Calls.IO`. A null result means success, and the call resolves
        // with a status built from the application context. Otherwise the error code becomes the
        // reject code, and `errText` turns it into the message.
        Calls.IO.execute(() -> {
            String err = Calls.register(app, label);
            if (err == null) call.resolve(status(app));
            else call.reject(errText(err), err);
        });
    }

    // Maps error codes from registration to messages for the user. Any code not listed gets the
    // generic reply.
    private static String errText(String code) {
        switch (code) {
            case "network":
                return "Нет соединения с cabinet.example";
            case "forbidden":
                return "Подключать рабочий телефон вам не разрешено — спросите владельца (право «Подключает рабочий телефон»)";
            case "limit":
                return "Подключено слишком много телефонов — отключите старый в «Настройки → Звонки»";
            case "no_session":
                return "Войдите в кабинет и попробуйте снова";
            case "session_mode":
                return "Сейчас открыт демо-режим или просмотр — выйдите из него и попробуйте снова";
            case "pilot":
                return "Звонки пока работают только у участников пилота";
            case "rate":
                return "Слишком часто — попробуйте через несколько минут";
            default:
                return "Сервер ответил непонятно — попробуйте позже";
        }
    }

    // ------------------------------------------------------------------
    // Настройки
    // ------------------------------------------------------------------

    @PluginMethod
    public void unregister(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        // Unregisters with the reason `user` on the IO executor, then always resolves with status;
        // the result of `Calls.unregister` is not checked.
        Calls.IO.execute(() -> {
            Calls.unregister(app, "user");
            call.resolve(status(app));
        });
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        if (!trusted(call)) return;
        final Context app = getContext().getApplicationContext();
        // `Boolean.TRUE.equals` treats a missing or null `enabled` as false, so such a request
        // disables.
        if (!Boolean.TRUE.equals(call.getBoolean("enabled", false))) {
            Calls.disable(app);
            call.resolve(status(app));
            return;
        }
        // Enabling needs a registration; disabling does not.
        if (!Store.registered(app)) {
            call.reject("Сначала подключите телефон", "not_registered");
            return;
        }
        // The enabled flag is stored before `Calls.start` runs. Then a full sync runs on
        // `Calls.IO`, and the call resolves only after it returns, so the status already reflects
        // the new database.
        Store.setEnabled(app, true);
        Calls.start(app);
        Calls.IO.execute(() -> {
            Calls.sync(app, true);
            call.resolve(status(app));
        });
    }

    /** SIM для звонков и охват номеров ("all" или "booked"); при смене
     *  охвата база синхронизируется заново. */
    @PluginMethod
    public void setOptions(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        String sim = call.getString("simForCalls", null);
        // The SIM is checked and saved first. An unknown SIM rejects with `bad_sim` before any
        // scope change is stored.
        if (sim != null && !Sims.save(app, sim)) {
            call.reject("Такого SIM на телефоне нет", "bad_sim");
            return;
        }
        String sc = call.getString("scope", null);
        boolean changed = false;
        // Only `all` and `booked` are accepted; anything else leaves the stored scope unchanged.
        // `changed` is computed before the write: stored `booked` with requested `all` gives true,
        // while the same value again gives false.
        if ("all".equals(sc) || "booked".equals(sc)) {
            changed = !sc.equals(Store.scope(app));
            Store.putStr(app, "scope", sc);
        }
        // A full resync runs only when the scope actually changed and the work phone is enabled;
        // otherwise the call resolves at once.
        if (changed && Store.enabled(app)) {
            Calls.IO.execute(() -> {
                Calls.sync(app, true);
                call.resolve(status(app));
            });
            return;
        }
        call.resolve(status(app));
    }

    /** SIM-карты на этом телефоне. */
    @PluginMethod
    public void sims(PluginCall call) {
        if (!trusted(call)) return;
        try {
            // `Sims.json` is copied into a `JSObject` through its string form; any failure rejects
            // with `sims_failed`.
            call.resolve(new JSObject(Sims.json(getContext().getApplicationContext()).toString()));
        } catch (Exception e) {
            call.reject("Не удалось прочитать SIM", "sims_failed");
        }
    }

    // ------------------------------------------------------------------
    // Синхронизация
    // ------------------------------------------------------------------

    @PluginMethod
    public void sync(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        // `full` defaults to false when missing or null.
        boolean full = Boolean.TRUE.equals(call.getBoolean("full", false));
        Calls.IO.execute(() -> {
            int res = Calls.sync(app, full);
            // The outbox is flushed after the sync whatever its result, and the status is built
            // after both steps. `synced` is true when `Calls.sync` returned zero or more, false
            // when it returned a negative value.
            Outbox.flush(app);
            JSObject r = status(app);
            r.put("synced", res >= 0);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void wipe(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        // Runs the same `Calls.disable` as `setEnabled(false)`, synchronously on the calling
        // thread, then resolves with status.
        Calls.disable(app);
        call.resolve(status(app));
    }

    // ------------------------------------------------------------------
    // Роль приложения для набора номера
    // ------------------------------------------------------------------

    @PluginMethod
    public void dialerRole(PluginCall call) {
        if (!trusted(call)) return;
        Context ctx = getContext();
        // `action` is `status`, `request` or `release`, defaulting to `status`; anything else
        // rejects with `bad_action`. When a screen starts, `actCb` resolves later; otherwise the
        // launcher is synced and the status returned now.
        String action = call.getString("action", "status");
        if ("request".equals(action)) {
            if (!Dialer.ours(ctx) && Dialer.available(ctx)) {
                // `requestIntent` can be null, in which case the default apps settings screen is
                // tried instead.
                Intent ri = Dialer.requestIntent(ctx);
                if (ri != null && launch(call, ri)) return;
                if (launch(call, new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))) return;
            }
        } else if ("release".equals(action)) {
            // Release is attempted only while the role is held, trying `Dialer.releaseIntents` in
            // order.
            if (Dialer.ours(ctx) && launchFirst(call, Dialer.releaseIntents(ctx))) return;
        } else if (!"status".equals(action)) {
            call.reject("Неизвестное действие", "bad_action");
            return;
        }
        Dialer.syncLauncher(ctx);
        call.resolve(status(ctx));
    }

    // ------------------------------------------------------------------
    // Запись звонков — поиск записей на телефоне
    // ------------------------------------------------------------------

    @PluginMethod
    public void recScan(PluginCall call) {
        if (!trusted(call)) return;
        Context app = getContext().getApplicationContext();
        // `RecFinder.scan` runs on `Calls.IO`. Its result is copied into a `JSObject` with the
        // full status nested under `status`; any exception rejects with `scan_failed`.
        Calls.IO.execute(() -> {
            try {
                JSObject r = new JSObject(RecFinder.scan(app).toString());
                r.put("status", status(app));
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Не удалось проверить", "scan_failed");
            }
        });
    }

    // ------------------------------------------------------------------
    // Автопроверка: оверлей, уведомление, сервис и статус одним ответом.
    // ------------------------------------------------------------------

    @PluginMethod
    public void selfTest(PluginCall call) {
        if (!trusted(call)) return;
        Context ctx = getContext();
        Context app = ctx.getApplicationContext();

        boolean ovShown = false;
        // A test overlay is shown only when overlays are allowed; otherwise `overlay` reports
        // false.
        if (Overlay.can(ctx)) {
            ovShown = Overlay.preview(ctx, true);
        }

        boolean ntShown = Notify.test(app);

        boolean offering = Store.enabled(app);
        // Сервис не запущен — поднимаем.
        if (offering && !WorkPhoneService.running) {
            // The service is started only when enabled but not running, and exceptions from that
            // start are ignored so the test still answers.
            try { WorkPhoneService.start(app); } catch (Exception ignored) {}
        }

        // Сервис поднимается не сразу — отвечаем через полторы секунды.
        final boolean finalOv = ovShown;
        // The overlay and notification results are fixed now, but `WorkPhoneService.running` is
        // read only when this task runs 1500 ms later on `Calls.MAIN`. When the work phone is not
        // enabled, `service` is JSON null rather than false.
        Calls.MAIN.postDelayed(() -> {
            JSObject r = new JSObject();
            r.put("overlay", finalOv);
            r.put("notify", ntShown);
            r.put("service", offering ? WorkPhoneService.running : JSONObject.NULL);
            r.put("status", status(app));
            call.resolve(r);
        }, 1500L);
    }

    // ------------------------------------------------------------------
    // Превью оверлея
    // ------------------------------------------------------------------

    @PluginMethod
    public void preview(PluginCall call) {
        if (!trusted(call)) return;
        // `known` is false only for the kind `unknown`. A missing kind defaults to `known` and
        // gives true, as does any other string.
        boolean known = !"unknown".equals(call.getString("kind", "known"));
        boolean shown = Overlay.preview(getContext(), known);
        JSObject r = status(getContext());
        // The preview result is added to the status snapshot under `shown`.
        r.put("shown", shown);
        call.resolve(r);
    }
}
