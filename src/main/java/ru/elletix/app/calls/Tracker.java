/*
 * Follows one phone call at a time from the states the phone reports and turns it into a tracked
 * call. States come from WorkPhoneService (TelephonyManager), from DialerService while the app is
 * the default dialer, and numbers from ScreeningService or DialerService through onScreen; a state
 * equal to the last one is a repeat and is ignored, so two sources never count one call twice. On
 * the first sight of a number the client is looked up in NumbersDb and, for an incoming call, the
 * caller card (Overlay) or the incoming notification is shown; the dialer's own screen shows it
 * instead while the app holds the dialer role. When the call ends the card goes, the call-log row
 * is matched (CallPick) for the number, direction and duration, the call is reported to the site
 * through the Calls.post queue, its recording is handed to Rec, and the outcome is asked by
 * notification unless the dialer screen asks it. catchUpFromCallLog reports calls the app missed.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Лента звонков: кто звонит, карточка, отчёт на сайт и вопрос об итоге. */
final class Tracker {
    private Tracker() {}

    /** Один отслеживаемый звонок. */
    static final class CallInfo {
        /** Нормализованный номер (Phones.norm); null, пока номер не известен. */
        String phone;
        /** Локальный id звонка: «c_» и 32 hex, подходит под ^[A-Za-z0-9_.:-]{1,80}$. */
        String localId;
        long startAt;
        boolean ended;
        /** Карточка клиентки из NumbersDb или null. */
        JSONObject card;
        boolean incoming, spam;
        /** Последнее состояние TelephonyManager.CALL_STATE_*. */
        int state;
        /** Начало разговора (0 — разговора не было) и конец звонка. */
        long talkAt, endAt;
    }

    /** Ждём, пока система допишет строку журнала вызовов. */
    private static final long LOG_WAIT_MS = 1500;
    /** Живой звонок без вестей дольше этого считается брошенным. */
    private static final long STALE_CALL_MS = 3 * 3600_000L;
    /** Журнал звонков, уже сообщённых сайту: {id строки журнала или -1, phone, start, end}. */
    private static final String DONE_FILE = "tracked.bin";
    private static final int DONE_MAX = 100;

    /** Отчёты и чтение журнала — в своём потоке, не мешая синхронизации и очереди. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private static CallInfo cur;

    /** Текущий звонок, когда его номер уже известен; иначе null. */
    static synchronized CallInfo current() {
        return cur != null && cur.phone != null ? cur : null;
    }

    /** Состояние звонка от TelephonyManager или DialerService (номер может быть null). */
    static synchronized void onState(Context ctx, int state, String number) {
        Context c = ctx.getApplicationContext();
        if (!Store.enabled(c)) return;
        String p = Phones.norm(number);
        long now = System.currentTimeMillis();
        CallInfo x = live(now);
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (x != null) end(c, x, now);
            return;
        }
        if (x == null) {
            // Звонок начался: звонок без звонка (сразу OFFHOOK) — исходящий.
            x = start(c, p, state == TelephonyManager.CALL_STATE_RINGING, now);
        } else if (p != null && x.phone == null) {
            learn(c, x, p);
        }
        if (state == x.state) return; // повтор от второго источника
        // Входящий снят с «звонит» — разговор пошёл. У исходящего TelephonyManager даёт OFFHOOK
        // уже при наборе (ACTIVE от DialerService — при ответе), так что без строки журнала
        // разговор исходящего считается с набора.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && x.talkAt == 0
                && (x.incoming ? x.state == TelephonyManager.CALL_STATE_RINGING : x.state == 0))
            x.talkAt = now;
        x.state = state;
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && Rec.own(c)) KlRecordService.record(c, x.localId);
    }

    /** Номер звонка от ScreeningService или DialerService (до или во время звонка). */
    static synchronized void onScreen(Context ctx, String raw, boolean incoming) {
        Context c = ctx.getApplicationContext();
        if (!Store.enabled(c)) return;
        String p = Phones.norm(raw);
        if (p == null) return; // скрытый номер — показывать нечего
        long now = System.currentTimeMillis();
        CallInfo x = live(now);
        if (x == null) {
            x = start(c, p, incoming, now);
            // Входящий экранируется до звонка, и RINGING станет повтором; у исходящего состояние
            // остаётся IDLE, и начало разговора отметит следующий OFFHOOK или ACTIVE.
            if (incoming) x.state = TelephonyManager.CALL_STATE_RINGING;
        } else if (x.phone == null) {
            x.incoming = incoming;
            learn(c, x, p);
        }
        // Иначе уже ведём звонок (этот же или второй линией) — новый не заводим.
    }

    private static CallInfo live(long now) {
        if (cur == null || cur.ended) return null;
        if (now - cur.startAt > STALE_CALL_MS) { cur.ended = true; return null; }
        return cur;
    }

    private static CallInfo start(Context c, String phone, boolean incoming, long now) {
        CallInfo x = new CallInfo();
        x.localId = "c_" + UUID.randomUUID().toString().replace("-", "");
        x.startAt = now;
        x.incoming = incoming;
        cur = x;
        if (phone != null) learn(c, x, phone);
        return x;
    }

    /** Номер стал известен: ищем клиентку в фоне и показываем карточку входящего. */
    private static void learn(Context c, CallInfo x, String phone) {
        x.phone = phone;
        Calls.FAST.execute(() -> {
            JSONObject card = null;
            boolean spam = false;
            try {
                spam = NumbersDb.isSpam(c, phone);
                card = card(c, phone);
            } catch (Throwable ignored) {}
            final JSONObject fCard = card;
            final boolean fSpam = spam;
            Calls.MAIN.post(() -> {
                synchronized (Tracker.class) {
                    x.card = fCard;
                    x.spam = fSpam;
                    // Свой экран звонка (мы звонилка) показывает карточку сам; спам и
                    // закончившийся звонок — без карточки.
                    if (x.ended || !x.incoming || fSpam || Dialer.ours(c)) return;
                }
                if (Overlay.can(c)) Overlay.show(c, x);
                else Notify.incoming(c, x);
            });
        });
    }

    private static void end(Context c, CallInfo x, long now) {
        x.ended = true;
        x.endAt = now;
        Overlay.hideFor(x.localId);
        Notify.cancelIncoming(c);
        KlRecordService.stop(x.localId);
        WORK.execute(() -> {
            try { Thread.sleep(LOG_WAIT_MS); } catch (InterruptedException e) { return; }
            try { finish(c, x); } catch (Throwable ignored) {}
        });
    }

    /** Звонок закончился: строка журнала, отчёт сайту, запись разговора и вопрос об итоге. */
    private static void finish(Context c, CallInfo x) throws Exception {
        JSONArray done = loadDone(c);
        Set<Long> used = new HashSet<>();
        for (int i = 0; i < done.length(); i++) used.add(done.getJSONObject(i).optLong("id", -1));
        CallPick.Row row = CallPick.logRow(readLog(c, x.startAt - CallPick.BEFORE_KNOWN_MS, 50),
                x.phone, x.startAt, x.endAt, used);
        if (x.phone == null && row != null) {
            synchronized (Tracker.class) { x.phone = row.phone; }
            if (x.phone != null) {
                x.spam = NumbersDb.isSpam(c, x.phone);
                x.card = card(c, x.phone);
            }
        }
        if (x.phone == null) { // скрытый номер и нет строки журнала — сообщать нечего
            Rec.ended(c, x.localId, null, x.startAt, x.endAt, false);
            return;
        }
        boolean in = row != null ? row.type != CallLog.Calls.OUTGOING_TYPE : x.incoming;
        long talkSec = row != null ? row.durSec
                : x.talkAt > 0 ? Math.max(0, (x.endAt - x.talkAt) / 1000) : 0;
        boolean talked = row != null ? row.durSec > 0 : x.talkAt > 0;
        done.put(new JSONObject().put("id", row != null ? row.id : -1).put("phone", x.phone)
                .put("start", x.startAt).put("end", x.endAt));
        while (done.length() > DONE_MAX) done.remove(0);
        Vault.writeFile(c, DONE_FILE, done.toString().getBytes(StandardCharsets.UTF_8));

        Calls.post(c, "events", event(x.localId, x.phone, in, result(talked, in, row), x.startAt,
                x.endAt, talked ? talkSec : 0, x.card != null, "live"));
        Rec.ended(c, x.localId, x.phone, x.startAt, x.endAt, talked && x.card != null);

        // Итог спрашиваем после разговора: у клиентки («clients»), у всех («all»), или никогда.
        String mode = NumbersDb.settings(c).optString("outcome", "clients");
        if (!talked || x.spam || "never".equals(mode) || (x.card == null && !"all".equals(mode))
                || DialerService.ownsOutcome(x.localId)) return;
        final String dir = in ? "in" : "out";
        Calls.MAIN.post(() -> Notify.outcome(c, x, dir, talkSec, null));
    }

    /** Карточка клиентки по номеру; устаревшая база (Calls.staleCheck) карточек не даёт. */
    private static JSONObject card(Context c, String phone) {
        return Calls.staleCheck(c) ? null : NumbersDb.find(c, phone);
    }

    /** Итог звонка для отчёта; row — его строка журнала или null. */
    private static String result(boolean talked, boolean in, CallPick.Row row) {
        return talked ? "answered" : !in ? "no_answer"
                : row != null && row.type == CallLog.Calls.REJECTED_TYPE ? "rejected" : "missed";
    }

    private static JSONObject event(String localId, String phone, boolean in, String result,
                                    long start, long end, long durSec, boolean known, String source)
            throws Exception {
        return new JSONObject().put("localId", localId).put("phone", phone)
                .put("direction", in ? "in" : "out").put("result", result)
                .put("at", iso(start)).put("endedAt", iso(end)).put("duration", durSec)
                .put("known", known).put("source", source);
    }

    /** Тело отчёта об итоге звонка; auto — итог поставило приложение, а не человек. */
    static JSONObject outcomeBody(String eventId, String localId, String kind, boolean auto) {
        JSONObject o = new JSONObject();
        try {
            if (eventId != null && !eventId.isEmpty()) o.put("eventId", eventId);
            o.put("localId", localId);
            o.put("kind", kind);
            o.put("auto", auto);
            o.put("at", iso(System.currentTimeMillis()));
        } catch (Exception ignored) {}
        return o;
    }

    /** Момент в ISO-8601 UTC, например 1970-01-01T00:00:01Z. */
    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /**
     * Последний прошлый звонок с номером: {«вчера в 19:40», вид} — missedNotCalledBack (пропущен
     * и не перезвонили), outgoing (звонили мы) или incoming; null — звонков не было или журнал
     * закрыт.
     */
    static String[] history(Context ctx, String phone) {
        if (phone == null) return null;
        CallInfo x = cur;
        // Строка самого текущего звонка — не история.
        long before = x != null && phone.equals(x.phone) ? x.startAt - CallPick.BEFORE_UNKNOWN_MS
                : Long.MAX_VALUE;
        for (CallPick.Row r : readLog(ctx, 0, 300)) {
            if (!phone.equals(r.phone) || r.date >= before) continue;
            String kind = r.type == CallLog.Calls.OUTGOING_TYPE ? "outgoing"
                    : (r.type == CallLog.Calls.MISSED_TYPE || r.type == CallLog.Calls.REJECTED_TYPE)
                    ? "missedNotCalledBack" : "incoming";
            return new String[] {Fmt.whenAt(r.date, System.currentTimeMillis(), TimeZone.getDefault()), kind};
        }
        return null;
    }

    /** Строки журнала вызовов с момента since, новые первыми; без разрешения — пусто. */
    private static List<CallPick.Row> readLog(Context c, long since, int max) {
        List<CallPick.Row> out = new ArrayList<>();
        if (!Calls.hasPerm(c, Manifest.permission.READ_CALL_LOG)) return out;
        // Номер в журнале записан как набран, поэтому сравниваем после Phones.norm, а не в SQL.
        try (Cursor q = c.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                        CallLog.Calls.DURATION, CallLog.Calls.DATE},
                CallLog.Calls.DATE + " >= ?", new String[] {String.valueOf(since)},
                CallLog.Calls.DATE + " DESC")) {
            while (q != null && q.moveToNext() && out.size() < max) {
                out.add(new CallPick.Row(q.getLong(0), Phones.norm(q.getString(1)), q.getInt(2),
                        q.getLong(3), q.getLong(4)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static JSONArray loadDone(Context c) {
        byte[] raw = Vault.readFile(c, DONE_FILE);
        try { return raw == null ? new JSONArray() : new JSONArray(new String(raw, StandardCharsets.UTF_8)); }
        catch (Exception e) { return new JSONArray(); }
    }

    /**
     * Звонки из журнала вызовов с момента callLogFrom, которых лента не видела (приложение было
     * выгружено, телефон без разрешения на состояние звонка), уходят сайту отчётом; потом
     * догоняем отложенные записи разговоров.
     */
    static void catchUpFromCallLog(Context ctx) {
        Context c = ctx.getApplicationContext();
        if (!Store.enabled(c)) return;
        // В потоке ленты: так отчёт только что закончившегося звонка уже записан.
        if (Calls.hasPerm(c, Manifest.permission.READ_CALL_LOG)) {
            try { WORK.submit(() -> catchUp(c)).get(); } catch (Exception ignored) {}
        }
        Rec.flush(c);
    }

    private static void catchUp(Context c) {
        long from = Store.num(c, "callLogFrom", 0);
        long now = System.currentTimeMillis();
        if (from <= 0) { Store.putNum(c, "callLogFrom", now); return; }
        // Свежие строки и строки живого звонка оставляем ленте.
        long upTo = now - 60_000L;
        CallInfo x = cur;
        if (x != null && !x.ended) upTo = Math.min(upTo, x.startAt - CallPick.BEFORE_KNOWN_MS);
        JSONArray done = loadDone(c);
        List<CallPick.Row> rows = readLog(c, from, 500);
        long last = from;
        try {
            for (int i = rows.size() - 1; i >= 0; i--) { // старые первыми
                CallPick.Row r = rows.get(i);
                if (r.date >= upTo) break;
                last = Math.max(last, r.date + 1);
                if (r.phone == null || reported(done, r)) continue;
                boolean in = r.type != CallLog.Calls.OUTGOING_TYPE;
                boolean known = card(c, r.phone) != null;
                // Тот же id строки — тот же localId: повтор после сбоя сайт склеит.
                Calls.post(c, "events", event("log_" + r.id, r.phone, in, result(r.durSec > 0, in, r), r.date,
                        r.date + r.durSec * 1000L, r.durSec, known, "log"));
            }
        } catch (Exception ignored) {}
        Store.putNum(c, "callLogFrom", last);
    }

    /** Строка уже ушла отчётом ленты: по id или как строка одного из её звонков. */
    private static boolean reported(JSONArray done, CallPick.Row r) {
        List<CallPick.Row> one = new ArrayList<>();
        one.add(r);
        for (int i = 0; i < done.length(); i++) {
            JSONObject d = done.optJSONObject(i);
            if (d == null) continue;
            if (d.optLong("id", -1) == r.id) return true;
            if (d.optLong("id", -1) < 0 && CallPick.logRow(one, d.optString("phone", null),
                    d.optLong("start"), d.optLong("end"), null) != null) return true;
        }
        return false;
    }
}
