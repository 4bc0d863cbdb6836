/*
 * Runs the work telephony side as a foreground service that tracks call state changes and
 * long-polls the server for commands on one background thread. onCreate enters the foreground,
 * then starts the phone-state listener and the poll thread. onStartCommand stops the service
 * whenever Store reports telephony off, and the poll loop checks the same flag on every round.
 * Commands and call states reach the main thread through Calls.MAIN. The volatile stopping flag
 * and a thread interrupt link onDestroy to the poll loop, and the static running and listening
 * flags expose the service state to other code.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground-сервис рабочей телефонии:
 *  - TelephonyCallback/PhoneStateListener — состояния звонков (Tracker);
 *  - единый long-poll /commands с `sms=` capability-битом.
 *
 * <p>Если в Store телефония выключена — сервис сам себя гасит.</p>
 */
public class WorkPhoneService extends Service {

    /** runtime-флаги состояния сервиса */
    static volatile boolean running, listening;

    /**
     * Set only in onDestroy; the poll thread reads it after each request and each sleep so it can
     * exit without further work.
     */
    private volatile boolean stopping;
    private Thread poll;
    /**
     * Holds either a TelephonyCallback or a PhoneStateListener, depending on the API level at
     * registration; null means nothing is registered.
     */
    private Object listener;

    static Intent intent(Context ctx) {
        return new Intent(ctx, WorkPhoneService.class);
    }

    static void start(Context ctx) {
        // Does nothing when telephony is disabled; start failures are swallowed.
        if (!Store.enabled(ctx)) return;
        try {
            ContextCompat.startForegroundService(ctx, intent(ctx));
        } catch (Exception ignored) {}
    }

    static void stop(Context ctx) {
        try {
            ctx.stopService(intent(ctx));
        } catch (Exception ignored) {}
    }

    /** Пересобрать нотификацию сервиса, если он запущен. */
    static void refreshNotification(Context ctx) {
        // Uses the same notification id as startForeground, so notify replaces the foreground
        // notification in place.
        if (!running) return;
        try {
            NotificationManagerCompat.from(ctx)
                .notify(Notify.ID_SVC, Notify.service(ctx));
        } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        try {
            // API 34 and up needs a declared foreground service type; older versions pass 0.
            int fgsType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            ServiceCompat.startForeground(this, Notify.ID_SVC,
                Notify.service(this), fgsType);
        } catch (Exception e) {
            // foreground невозможен — тихо уходим
            stopSelf();
            // Returns before any setup, so running stays false and neither a poll thread nor a
            // listener exists.
            return;
        }
        running = true;
        Context app = getApplicationContext();
        // NumbersDb.ensure runs on Calls.FAST, off the main thread.
        Calls.FAST.execute(() -> NumbersDb.ensure(app));
        listen();
        poll = new Thread(this::pollLoop, "kl-calls-commands");
        poll.start();
        SmsSender.reportStatusAsync(app);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Store.enabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Retries registration on each start, so a listener that could not be registered earlier,
        // such as before READ_PHONE_STATE was granted, is added now.
        if (listener == null) listen();
        return START_STICKY;
    }

    @Override public void onDestroy() {
        stopping = true;
        running = false;
        Thread t = poll;
        // The interrupt wakes the poll thread from sleep at once; a request in flight finishes
        // first, and the stopping check after it returns.
        if (t != null) t.interrupt();
        unlisten();
        super.onDestroy();
    }

    /* ---------- поток команд: долгий poll (общий для звонков и СМС) ---------- */

    private void pollLoop() {
        Context ctx = getApplicationContext();
        long backoff = 0;
        while (!stopping) {
            if (!Store.enabled(ctx)) {
                // stopSelf is posted to the main thread because this loop runs on its own thread.
                Calls.MAIN.post(this::stopSelf);
                return;
            }
            Calls.staleCheck(ctx);
            long t0 = System.currentTimeMillis();
            // The sms flag is recomputed on every round, so the server sees changes in SMS
            // capability on the next request.
            Api.Res r = Api.call(ctx, "GET", "commands?wait=25&sms=" + (SmsSender.capable(ctx) ? "1" : "0"),
                null, 40000);
            if (stopping) return;
            if (r.revoked()) {
                // Revoked access wipes all calls data through Calls.wipeAll and ends the loop with
                // no retry.
                Calls.wipeAll(ctx, "revoked", false);
                return;
            }
            if (r.ok()) {
                backoff = 0;
                // команды диспатчатся на главный поток и не блокируют цикл poll-а
                JSONArray arr = r.json != null ? r.json.optJSONArray("commands") : null;
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject c = arr.optJSONObject(i);
                        // Each command is posted on its own and captures its own JSONObject, so
                        // slow handling never delays the next poll.
                        Calls.MAIN.post(() -> Commands.handle(ctx, c));
                    }
                }
                // пустой ответ пришёл быстро — пауза, чтобы не молотить сеть
                if ((arr == null || arr.length() == 0) && System.currentTimeMillis() - t0 < 2000
                    && sleep(5000)) return;
            } else {
                // Failures back off for 5 s, then 10, 20, 40 and 80 s, capped at 120 s; any
                // successful response resets the backoff to zero.
                backoff = backoff == 0 ? 5000 : Math.min(backoff * 2, 120000);
                if (sleep(backoff)) return;
            }
        }
    }

    /** @return true если поймали остановку во сне. */
    private boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            // A normal wake still reports a stop that was requested during the sleep.
            return stopping;
        } catch (InterruptedException e) {
            return true;
        }
    }

    /* ---------- состояния звонков ---------- */

    private void listen() {
        // Without READ_PHONE_STATE no listener is registered and listening stays false.
        if (!Calls.hasPerm(this, Manifest.permission.READ_PHONE_STATE)) return;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return;
        final Context app = getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                listener = listen31(tm, app);
            } else {
                @SuppressWarnings("deprecation")
                PhoneStateListener l = new PhoneStateListener() {
                    @Override public void onCallStateChanged(int state, String number) {
                        Tracker.onState(app, state, number);
                    }
                };
                //noinspection deprecation
                tm.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
                listener = l;
            }
        } catch (SecurityException e) {
            // A SecurityException leaves listener null, so the next onStartCommand tries again.
            listener = null;
        }
        listening = listener != null;
    }

    @RequiresApi(31)
    private Object listen31(TelephonyManager tm, Context app) {
        // Declared inside this @RequiresApi(31) method, so it is only created on API 31 and up.
        final class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
            @Override public void onCallStateChanged(int state) {
                // This callback gets no number, so Tracker receives null; the state goes through
                // Calls.MAIN like commands do.
                Calls.MAIN.post(() -> Tracker.onState(app, state, null));
            }
        }
        CallStateCallback l = new CallStateCallback();
        tm.registerTelephonyCallback(ContextCompat.getMainExecutor(this), l);
        return l;
    }

    @SuppressWarnings("deprecation")
    private void unlisten() {
        if (listener == null) return;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                // Unregistration mirrors how the listener was registered, and errors are ignored
                // so teardown always clears the fields below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && listener instanceof TelephonyCallback) {
                    tm.unregisterTelephonyCallback((TelephonyCallback) listener);
                } else if (listener instanceof PhoneStateListener) {
                    tm.listen((PhoneStateListener) listener, PhoneStateListener.LISTEN_NONE);
                }
            } catch (Exception ignored) {}
        }
        listener = null;
        listening = false;
    }
}
