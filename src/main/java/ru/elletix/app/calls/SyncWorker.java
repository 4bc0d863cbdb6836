/*
 * Runs as a WorkManager job that first checks the device registration against the session state.
 * Then, only while the feature switch is on, it syncs with the backend, catches up calls from the
 * call log and flushes the offline queue. Every path returns success, so WorkManager never retries
 * a run.
 */
package ru.elletix.app.calls;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ru.elletix.app.shared.SharedMode;

/**
 * Периодическая сверка с бэком: гасит регистрацию при потере сессии,
 * синхронизирует состояние и сбрасывает офлайн‑очередь.
 */
public class SyncWorker extends Worker {
    public SyncWorker(Context ctx, WorkerParameters p) { super(ctx, p); }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        if (!Store.registered(ctx)) return Result.success(); // не зарегистрированы — нечего делать
        // Нет сессии и не включён общий режим — снимаем регистрацию устройства.
        if (Api.hasSession() == Boolean.FALSE && !SharedMode.on(ctx)) { Calls.unregister(ctx, "logout"); return Result.success(); }
        // Reached only while registered and with a session or shared mode on; a null from
        // hasSession() does not count as a lost session, so it also lands here.
        Calls.staleCheck(ctx);
        if (!Store.enabled(ctx)) return Result.success();          // рубильник выкл — остальное не трогаем
        Calls.sync(ctx, false);
        Tracker.catchUpFromCallLog(ctx);                           // догоняем звонки из журнала вызовов
        Outbox.flush(ctx);                                         // фоновый сброс офлайн‑очереди
        // A failure to start the service does not fail the run.
        try { WorkPhoneService.start(ctx); } catch (Exception ignore) {} // гарантия, что сервис жив в фоне
        return Result.success();
    }
}
