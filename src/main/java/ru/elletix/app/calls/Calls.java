/*
 * Drives the work-phone lifecycle. register sends device details to the server and, when it gets a
 * valid token back, stores it, enables the feature, starts background work and runs a forced sync.
 * sync pages the numbers list from the server into NumbersDb, and post queues outgoing reports in
 * Outbox before sending them. wipeAll tears down all local state; unregister, a revoked response
 * during sync and server commands all reach it. Single-thread executors keep work in order: IO
 * runs sync and session checks, SEND runs outbox flushes, and MAIN carries Overlay and service
 * calls to the main thread.
 */
package ru.elletix.app.calls;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.elletix.app.BuildConfig;
import ru.elletix.app.shared.SharedMode;

/**
 * Рабочий телефон: регистрация устройства, синхронизация номеров,
 * фоновые работы и полный вайп.
 */
public final class Calls {
    /**
     * Unique work names: schedule and flushLater enqueue under them and stopBackground cancels by
     * the same names, so these must stay in step.
     */
    private static final String SYNC_WORK = "kl-calls-sync";
    private static final String FLUSH_WORK = "kl-calls-flush";
    // 72 ч без ответа сервера — база номеров вайпается локально.
    static final long STALE_MS = 72L * 3600L * 1000L;

    private Calls() {}

    /**
     * With one worker thread, syncAsync, the deferred unregister from wipeAll and the onAppStart
     * and checkLogout bodies run one at a time, in the order they were submitted.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    // Отправки — в своём потоке; синхронизация не ждёт за ними.
    static final ExecutorService SEND = Executors.newSingleThreadExecutor();
    static final ExecutorService FAST = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; Overlay.hide and start are posted here when the caller is on a
     * background thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    // «Страница открыта».
    static volatile boolean appVisible = false;

    /**
     * Регистрация устройства. Возвращает null при успехе, иначе код ошибки
     * для экрана регистрации.
     */
    static String register(Context context, String label) {
        // Only an explicit FALSE stops registration here; a null (unknown) session state still
        // sends the request and lets the server answer 401.
        if (Api.hasSession() == Boolean.FALSE) return "no_session";
        JSONObject body = new JSONObject();
        try {
            body.put("platform", "android");
            // An empty or blank label falls back to manufacturer plus model, so a null label gives
            // the same text as the model field.
            String pretty = (label == null || label.trim().isEmpty())
                ? Build.MANUFACTURER + " " + Build.MODEL : label.trim();
            body.put("label", pretty);
            body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("sdk", Build.VERSION.SDK_INT);
            body.put("appVersion", BuildConfig.VERSION_NAME);
            // replace tells the server whether this device already holds a registration.
            body.put("replace", Store.registered(context));
            body.put("smsCapable", SmsSender.capable(context));
        } catch (Exception ignored) {}
        // The order of the checks matters: code 0 means no response at all, 401 is checked before
        // the session-mode flag, and the generic 403 comes after the pilot case, so the screen
        // gets the most specific code.
        Api.Res res = Api.call(context, "POST", "register", body, 20000);
        if (res.code == 0) return "network";
        if (res.code == 401) return "no_session";
        if (res.sessionMode()) return "session_mode";
        if (res.code == 409) return "limit";
        if (res.code == 403 && "pilot".equals(res.error())) return "pilot";
        if (res.code == 403) return "forbidden";
        if (res.code == 429) return "rate";
        if (!res.ok() || res.json == null) return "bad_response";
        String newToken = res.json.optString("deviceToken", "");
        // Проверка формата токена до сохранения.
        if (newToken.length() < 22 || !newToken.matches("^[A-Za-z0-9_\\-.~+/=]+$"))
            return "bad_response";

        Store.setToken(context, newToken);
        Store.putStr(context, "workPhoneId", res.json.optString("workPhoneId", ""));
        Store.putStr(context, "place", res.json.optString("place", ""));
        // All three timestamps get the current time; serverOkAt restarts the window that
        // staleCheck measures against STALE_MS.
        Store.putNum(context, "registeredAt", System.currentTimeMillis());
        Store.putNum(context, "serverOkAt", System.currentTimeMillis());
        Store.putNum(context, "callLogFrom", System.currentTimeMillis());

        // The enabled flag must be set before start and sync, because start returns at once while
        // it is off and sync then skips the network.
        Store.setEnabled(context, true);
        try {
            CookieManager.getInstance().flush();
        } catch (Throwable ignored) {}
        // sync runs inline here, so register blocks through both network phases: the register call
        // and the whole forced download.
        start(context);
        sync(context, true);
        SmsSender.reportStatusAsync(context);
        return null;
    }

    /**
     * Выход с сервера; ошибка сети не мешает локальному вайпу.
     */
    static void unregister(Context context, String reason) {
        // The server call is tried only for a registered device, and any failure is swallowed, so
        // the local wipe below always runs.
        if (Store.registered(context)) {
            try {
                JSONObject body = new JSONObject();
                body.put("reason", reason);
                Api.call(context, "POST", "unregister", body, 10000);
            } catch (Exception ignored) {}
        }
        wipeAll(context, reason, false);
    }

    /**
     * Добрать список номеров. Возвращает размер базы при успехе, -1 при
     * отказе сервера или обрыве. Если scope сменился или force — полная
     * загрузка с нуля.
     */
    static synchronized int sync(Context context, boolean force) {
        // The method is synchronized on the class, so a sync from register and one from IO never
        // interleave their pages. A disabled device skips the network and just reports the local
        // count.
        if (!Store.registered(context)) return -1;
        if (!Store.enabled(context)) return NumbersDb.count(context);
        // Runs before fetching, so numbers older than the stale window are dropped even if this
        // sync then fails.
        staleCheck(context);

        String scope = Store.scope(context);
        // A full download is needed when forced or when the stored data belongs to a different
        // scope; otherwise paging resumes from the saved cursor.
        boolean wantFull = force
            || !scope.equals(NumbersDb.scopeOfData(context));

        // Пагинируем, пока more=true; на 409 restart=true — один раз с нуля.
        String since = wantFull ? "" : NumbersDb.cursor(context);
        boolean full = wantFull;
        boolean restarted = false;
        String cursor = since;

        // At most 40 pages per call. If the loop runs out while more is still true, control falls
        // through to the success path with what was fetched, and the rest waits for the next sync.
        for (int i = 0; i < 40; i++) {
            // Only the first request of a full pass carries full=1. For example, i=0 sends since=
            // with an empty cursor plus full=1, and i=1 sends the returned cursor with no flag.
            Api.Res res = Api.call(context, "GET",
                "numbers?since=" + Uri.encode(cursor) + "&scope=" + scope
                    + ((full && i == 0) ? "&full=1" : ""),
                null, 45000);
            // A revoked response wipes everything locally, including the token, and ends the sync.
            if (res.revoked()) {
                wipeAll(context, "revoked", false);
                return -1;
            }
            if (res.ok() && res.json != null) {
                // If the server left out the full marker on the first page of a full pass, it is
                // added so that NumbersDb.apply sees the pass as full.
                if (full && i == 0 && !res.json.has("full")) {
                    try { res.json.put("full", true); } catch (Exception ignored) {}
                }

                NumbersDb.apply(context, res.json, scope);
                Store.putStr(context, "lastError", "");
                if (res.json.optBoolean("more", false)) {
                    String next = res.json.optString("cursor", "");
                    // An empty or repeated cursor ends paging while more is still true, and the
                    // sync is then counted as successful.
                    if (next.isEmpty() || next.equals(cursor)) break; // защита от зацикливания
                    cursor = next;
                    continue;
                }
                break;
            }
            if (res.code == 409 && res.json != null
                && res.json.optBoolean("restart", false) && !restarted) {
                // Цепочка курсоров порвалась — начинаем заново с полной загрузки.
                full = true;
                // Setting i to -1 makes it 0 after the loop increment, so the restart gets a fresh
                // 40-page budget and sends full=1 again. restarted allows this only once; a second
                // 409 goes to the error path.
                cursor = ""; restarted = true; i = -1;
                continue;
            }
            // The stored error is the server's error text; with no response it is network, and
            // with an empty text it is http_ plus the code, so a 500 with no error field stores
            // http_500.
            String why = res.error();
            if (res.code == 0) why = "network";
            else if (why.isEmpty()) why = "http_" + res.code;
            Store.putStr(context, "lastError", why);
            return -1;
        }
        // Reached only after the last page, the 40-page limit, or an early stop on a bad cursor;
        // every failure has already returned -1.
        Store.putNum(context, "syncedAt", System.currentTimeMillis());
        WorkPhoneService.refreshNotification(context);
        return NumbersDb.count(context);
    }

    static void syncAsync(Context context, boolean force) {
        // Uses the application context so the queued task does not keep an Activity alive.
        Context app = context.getApplicationContext();
        IO.execute(() -> sync(app, force));
    }

    static void start(Context context) {
        if (!Store.enabled(context)) return;
        // Schedules the periodic sync first, then starts the foreground service.
        schedule(context);
        WorkPhoneService.start(context);
    }

    static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // Runs SyncWorker every 30 minutes, but only when a network connection is available.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                SyncWorker.class, 30, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build();
        // KEEP: живую работу не бьём при каждом старте.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            SYNC_WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    static void flushLater(Context context) {
        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();
        // Backoff starts at 30 s and doubles on each retry the worker requests, so waits go 30 s,
        // 60 s, 120 s and so on.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FlushWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build();
        // KEEP: не ресетаем уже взведённый спуск.
        WorkManager.getInstance(context).enqueueUniqueWork(
            FLUSH_WORK, ExistingWorkPolicy.KEEP, request);
    }

    static void post(Context context, String path, JSONObject body) {
        Context c = context.getApplicationContext();
        // Сначала запись в очередь, потом отправка.
        Outbox.add(c, path, body);
        // When the flush returns false, the one-time FlushWorker job is armed so the retry waits
        // for a network connection.
        SEND.execute(() -> {
            if (!Outbox.flush(c)) flushLater(c);
        });
    }

    static void stopBackground(Context context) {
        // Cancellation errors are ignored so that the service is always stopped afterwards.
        try {
            WorkManager wm = WorkManager.getInstance(context);
            wm.cancelUniqueWork(SYNC_WORK);
            wm.cancelUniqueWork(FLUSH_WORK);
        } catch (Exception ignored) {}
        WorkPhoneService.stop(context);
    }

    /** Снять флаг, вайпнуть базу, остановить фон и скрыть оверлей.
     *  На сервер ничего не шлёт. */
    static void disable(Context context) {
        // Unlike wipeAll, this keeps the token, the Outbox and the other Store entries, so the
        // device stays registered and start works again once it is re-enabled.
        Store.setEnabled(context, false);
        NumbersDb.wipe(context);
        stopBackground(context);
        Overlay.hide();
    }

    /**
     * Полный локальный вайп; с unregisterFirst — сначала выход с сервера
     * (он сам вызовет вайп).
     */
    static void wipeAll(Context context, String reason, boolean unregisterFirst) {
        Context c = context.getApplicationContext();
        // With unregisterFirst, the work moves to IO. unregister calls back into wipeAll with
        // false, so the wipe happens exactly once, after the server call.
        if (unregisterFirst && Store.registered(c)) {
            IO.execute(() -> unregister(c, reason));
            return;
        }
        stopBackground(c);
        // The hide runs later on the main thread, so it may happen after the storage below has
        // been cleared.
        MAIN.post(Overlay::hide); // оверлей на главном потоке
        try {
            NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancelAll();
        } catch (Exception ignored) {}
        // Queued reports are dropped here, not sent, and this happens before the token disappears
        // with Store.clear.
        Outbox.clear(c);
        Rec.wipe(c);
        SmsSender.wipe(c);
        NumbersDb.wipe(c);
        Store.clear(c);
        Vault.destroy(c);
        NumbersDb.forget();
        // Причина пишется только после очистки.
        Store.putStr(c, "wipedReason", reason);
        Store.putNum(c, "wipedAt", System.currentTimeMillis());
    }

    public static void wipeForDevice(Context context, String reason) {
        wipeAll(context, reason, false);
    }

    public static String workPhoneToken(Context context) {
        Context c = context.getApplicationContext();
        // Returns null when the device is not registered, so callers can tell no device from a
        // stored token.
        return Store.registered(c) ? Store.token(c) : null;
    }

    /** Дольше 72 ч без сервера → локально вайпнуть базу.
     *  true = данные устарели. */
    static boolean staleCheck(Context context) {
        if (!Store.registered(context)) return false;
        // For example, a serverOkAt of 73 h ago exceeds the 72 h STALE_MS and counts as stale,
        // while exactly 72 h does not.
        if (System.currentTimeMillis() - Store.serverOkAt(context) <= STALE_MS)
            return false;
        // The base is wiped only when it holds numbers, so repeated checks don't rewrite
        // wipedReason, yet the method keeps returning true while the server stays silent.
        if (NumbersDb.count(context) > 0) {
            NumbersDb.wipe(context);
            MAIN.post(Overlay::hide);
            Store.putStr(context, "wipedReason", "stale");
            Store.putNum(context, "wipedAt", System.currentTimeMillis());
            WorkPhoneService.refreshNotification(context);
        }
        return true;
    }

    /** Вышли из аккаунта (не в общем режиме) — снимаем устройство. */
    public static void checkLogout(Context context) {
        Context c = context.getApplicationContext();
        // Runs on IO, so it waits behind any sync that is already queued.
        IO.execute(() -> {
            if (!Store.registered(c)) return;
            // In shared mode the device stays registered even without a session; a null session
            // state also keeps it, since only FALSE counts as logged out.
            if (Api.hasSession() == Boolean.FALSE && !SharedMode.on(c)) {
                unregister(c, "logout");
                return;
            }
            staleCheck(c);
        });
    }

    /** На старте приложения: проверка сессии, запуск фона, синхронизация
     *  и отправка накопленной очереди. */
    public static void onAppStart(Context context) {
        Context c = context.getApplicationContext();
        IO.execute(() -> {
            if (!Store.registered(c)) return;
            if (Api.hasSession() == Boolean.FALSE && !SharedMode.on(c)) {
                unregister(c, "logout");
                return;
            }
            staleCheck(c);
            if (!Store.enabled(c)) return;
            // start goes to the main thread while the sync and the outbox flush continue in this
            // IO task; here the flush runs on IO, not on SEND.
            MAIN.post(() -> start(c));
            sync(c, false);
            if (!Outbox.flush(c)) flushLater(c);
        });
    }

    static boolean hasPerm(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    static Intent settingsIntent(String action, Context context) {
        // The package URI points the settings screen at this app; NEW_TASK lets it start from a
        // non-Activity context.
        return new Intent(action)
            .setData(Uri.parse("package:" + context.getPackageName()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
