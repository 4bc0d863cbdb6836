/*
 * Runs as the system's in-call service and keeps every call that Telecom hands over as a Line in
 * one shared static list, which the call screen, notification and other classes read through
 * static helpers such as top(), ringing(), foreground() and held(). onCallAdded fills a Line from
 * the call details and registers a callback that routes every change into changed(). It also looks
 * up the card, contact and SIM label on a background executor and posts the result back to the
 * main handler, where the call is attached to Tracker. changed() is the single fan-out point: it
 * refreshes the ongoing notification and the proximity wake lock on the bound instance, then runs
 * every listener. onCallRemoved unregisters the callback, stamps the end time and cause, and
 * ended() decides whether this app's screen asks for the call outcome; every platform call is
 * wrapped so that a failure only skips that one action.
 */
package ru.elletix.app.calls;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

import ru.elletix.app.R;

/**
 * Собственный InCallService (работает, когда приложение выбрано диалером по умолчанию).
 *
 * <p>На любой звонок поднимается полноэкранный InCallActivity (номер/контакт/карточка), плюс
 * постоянное уведомление как подстраховка. Мульти-звонок ведётся списком Line.</p>
 *
 * <p>Всё управление — только через Call/Telecom API: answer / reject / disconnect /
 * hold / unhold / swapConference / mergeConference / conference / playDtmfTone; setMuted и
 * setAudioRoute — через сам сервис (mute / route).</p>
 *
 * <p>Поиск карточки — в фоне. Любая ошибка не должна ронять сервис.</p>
 */
public class DialerService extends InCallService {

    /**
     * CH_RING backs the high-importance channel used while a call rings with no other live call,
     * and CH_CALL backs every other case; importance is fixed once a channel id exists on a
     * device, so changing it here does not affect channels already created.
     */
    static final String CH_RING = "kl_dialer_ring";
    static final String CH_CALL = "kl_dialer_call";
    /**
     * One id is reused for every update, so each notify replaces the previous notification and a
     * single cancel clears it.
     */
    static final int ID_CALL = 7110;

    /** Обёртка над android.telecom.Call: статичный слепок + номер + что показать. Состояние берём
     *  всегда через state(call) на лету, не кэшируем. */
    static final class Line {
        /**
         * The Call reference is the identity key: find() and onCallRemoved match lines by
         * reference, not by number.
         */
        final Call call;
        /**
         * raw is the scheme-specific part of the call handle and phone is Phones.norm of it; both
         * can be null when the handle is missing or reading the details failed.
         */
        String raw, phone;
        boolean emergency, incoming;
        JSONObject card;        // картотека (если известен)
        String[] contact;       // системный контакт (если не в картотеке)
        /**
         * sim stays empty until the background lookup finishes, and subId keeps -1 when reading
         * the account handle threw.
         */
        String sim = "";
        /**
         * Copy of the static counter at add time, so a waiting second call added while the first
         * is still in the list shares its series number.
         */
        int series;
        int subId = -1;
        /**
         * addedAt is set at construction; connectedAt stays 0 until the call is first seen ACTIVE,
         * and the notification, track() and ended() all test connectedAt > 0 to mean a
         * conversation took place.
         */
        long addedAt = System.currentTimeMillis();
        long connectedAt;
        long endedAt;
        /** Код DisconnectCause последнего разговора (если узнали). */
        int cause = -1;
        /** Заметка к звонку. */
        String note;
        /** Открыли карточку контакта — итог по сделке не спрашиваем. */
        boolean bookOpened;
        /** true, когда фоновый поиск отработал (card/contact/sim проставлены). */
        boolean looked;
        /** Звонок уже ведёт Tracker — повторно не заводим. */
        boolean tracked;
        /** Локальный id записи Tracker. */
        String localId;
        Line(Call c) { this.call = c; }
        /** Имя: карточка, иначе контакт, иначе номер, иначе «Скрытый номер». */
        String name() {
            // Emergency is checked first so an emergency call never shows a card or contact name;
            // a card whose name trims to empty, such as "  ", falls through to the contact, then
            // the number.
            if (emergency) return "Экстренный вызов";
            if (card != null) { String n = card.optString("name", "").trim(); if (!n.isEmpty()) return n; }
            // Only the first element of the contact array is used as the display name.
            if (contact != null) return contact[0];
            if (phone != null) return Phones.pretty(phone);
            if (raw != null && !raw.isEmpty()) return raw;
            return "Скрытый номер";
        }
        /** Подпись под именем: номер. */
        String number() {
            if (phone != null) return Phones.pretty(phone);
            if (raw != null) return raw;
            return "";
        }
        /**
         * known() means a card was found and personal() means only a system contact was;
         * declineWithText, replies and ended() branch on these.
         */
        boolean known() { return card != null; }
        boolean personal() { return card == null && contact != null; }
    }

    /** Список активных линий. Упорядочено по addedAt (новые в хвосте). */
    static final List<Line> lines = new CopyOnWriteArrayList<Line>();
    /**
     * Example: the first call arrives on an empty list and gets series 1, a waiting call added
     * while it lives also gets 1, and once both are removed the next call gets 2.
     */
    static int series;      // инкремент, когда звонок приходит при пустом списке линий
    /**
     * Set on every removal, tracked or not; outcomeLine is set only when ended() decides the
     * outcome question belongs to this screen.
     */
    static Line lastEnded;
    /** Последний закончившийся разговор, по которому спрашиваем итог. */
    static Line outcomeLine;

    /** Локальные id звонков, итог по которым спрашивает наш экран. */
    private static final Set<String> outcomeOwned = new HashSet<String>();

    /** true, если итог по этому локальному id спрашивает наш экран. */
    static boolean ownsOutcome(String localId) {
        if (localId == null) return false;
        synchronized (outcomeOwned) { return outcomeOwned.contains(localId); }
    }
    /**
     * Last audio state reported by Telecom; it stays null until the first callback, and updateProx
     * treats null as earpiece.
     */
    static CallAudioState audio;

    /**
     * The bound service instance; mute, route, bluetooth and changed() do nothing on it while it
     * is null.
     */
    private static DialerService inst;

    /**
     * Keeps the exact callback object per call so onCallRemoved can unregister the same instance
     * that was registered.
     */
    private static final Map<Call, Call.Callback> cbs = new HashMap<Call, Call.Callback>();
    /**
     * Created lazily by updateProx and reused for the life of the service.
     */
    private PowerManager.WakeLock prox;

    /** Слушатели: дёргаются на любое изменение списка/состояния. */
    static final List<Runnable> listeners = new CopyOnWriteArrayList<Runnable>();

    static boolean bound() { return inst != null; }
    static Context ctx() { return inst; }

    @Override public void onCreate() {
        super.onCreate();
        // Set before channels() so static helpers called during startup already see the instance.
        inst = this;
        channels(this);
    }

    @Override public void onDestroy() {
        releaseProx();
        // Cleared only if still pointing at this object, so a late destroy of an old instance does
        // not unbind a newer one.
        if (inst == this) inst = null;
        super.onDestroy();
    }

    @Override public void onCallAdded(final Call c) {
        super.onCallAdded(c);
        // A call arriving on an empty list starts a new series and drops any pending outcome
        // prompt from the previous one.
        if (lines.isEmpty()) { series++; outcomeLine = null; }
        final Line l = new Line(c);
        l.series = series;
        // If reading the details throws, the line is still added with whatever fields were set so
        // far, for example with phone still null.
        try {
            Uri h = c.getDetails().getHandle();
            String raw = h != null ? h.getSchemeSpecificPart() : null;
            l.raw = raw;
            l.phone = Phones.norm(raw);
            int st = state(c);
            // On API 29+ the reported direction also counts, so an incoming call seen in a state
            // other than ringing is still marked incoming.
            l.incoming = (st == Call.STATE_RINGING)
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && c.getDetails().getCallDirection() == Call.Details.DIRECTION_INCOMING);
            l.emergency = isEmergency(this, c, raw);
            l.subId = Dialer.subIdOf(this, c.getDetails().getAccountHandle());
            // onState stamps connectedAt only on a transition, so a call that is already active
            // when added is stamped here.
            if (st == Call.STATE_ACTIVE) l.connectedAt = System.currentTimeMillis();
        } catch (Throwable ignore) {}
        // The line is listed before the lookup starts so the screen gets the bare snapshot at
        // once.
        lines.add(l);

        // Only state changes go through onState, which may stamp connectedAt; detail, conference
        // and parent changes just refresh.
        Call.Callback cb = new Call.Callback() {
            @Override public void onStateChanged(Call call, int state) { onState(call, state); }
            @Override public void onDetailsChanged(Call call, Call.Details d) { changed(); }
            @Override public void onConferenceableCallsChanged(Call call, List<Call> calls) { changed(); }
            @Override public void onChildrenChanged(Call call, List<Call> children) { changed(); }
            @Override public void onParentChanged(Call call, Call parent) { changed(); }
        };
        cbs.put(c, cb);
        // Passing the main handler makes the callbacks arrive on the same thread that applies
        // lookup results.
        try { c.registerCallback(cb, Calls.MAIN); } catch (Throwable ignore) {}

        // Фоновый поиск карточки — экран сразу получает слепок, потом обновится контакт.
        final Context ctx = getApplicationContext();
        // Emergency calls skip both the lookup and tracking and are marked looked at once.
        if (!l.emergency) Calls.FAST.execute(new Runnable() { public void run() {
            JSONObject card = null; String[] contact = null; String sim = "";
            try {
                NumbersDb.ensure(ctx);
                // A card is searched only for a normalized number while Store is enabled and
                // Calls.staleCheck is false; otherwise, or when nothing is found, the system
                // contact is looked up by the raw number.
                if (l.phone != null && Store.enabled(ctx) && !Calls.staleCheck(ctx)) card = NumbersDb.find(ctx, l.phone);
                if (card == null) contact = Dialer.contact(ctx, l.raw);
                sim = Dialer.simLabel(ctx, l.call.getDetails().getAccountHandle());
            } catch (Throwable ignore) {}
            final JSONObject fCard = card; final String[] fContact = contact; final String fSim = sim;
            // All results are assigned on the main handler in one step, and looked flips with
            // them, so readers on that thread never see a partial result.
            Calls.MAIN.post(new Runnable() { public void run() {
                l.card = fCard; l.contact = fContact; l.sim = fSim; l.looked = true;
                // Тихо заводим ленту в Tracker.
                track(ctx, l);
                changed();
            }});
        }});
        else l.looked = true;

        // The screen is raised for every added call, including a second waiting call.
        showUi(this);
        changed();
    }

    @Override public void onCallRemoved(Call c) {
        super.onCallRemoved(c);
        // The line is found and the callback removed first, so no further state callbacks reach
        // onState for this call.
        final Line l = find(c);
        final Call.Callback cb = cbs.remove(c);
        if (cb != null) { try { c.unregisterCallback(cb); } catch (Throwable ignore) {} }
        if (l != null) {
            // The line leaves the list before ended() runs, so top() inside ended() sees only the
            // remaining calls.
            lines.remove(l);
            l.endedAt = System.currentTimeMillis();
            // cause keeps -1 when the disconnect cause is null or reading it throws.
            try { if (c.getDetails().getDisconnectCause() != null) l.cause = c.getDetails().getDisconnectCause().getCode(); } catch (Throwable ignore) {}
            lastEnded = l;
            ended(getApplicationContext(), l);
        }
        changed();
    }

    @Override public void onCallAudioStateChanged(CallAudioState a) {
        super.onCallAudioStateChanged(a);
        audio = a;
        changed();
    }

    @Override public void onBringToForeground(boolean showDialpad) {
        super.onBringToForeground(showDialpad);
        showUi(this);
    }

    /**
     * connectedAt is stamped only on the first ACTIVE state: a call put on hold and resumed keeps
     * its original start time, so the chronometer counts from the first connection.
     */
    private static void onState(Call c, int state) {
        Line l = find(c);
        if (l != null && state == Call.STATE_ACTIVE && l.connectedAt == 0) {
            l.connectedAt = System.currentTimeMillis();
            // Пошёл тихий разговор — сообщаем Tracker, что звонок активен.
            if (l.tracked && inst != null) {
                try { Tracker.onState(inst.getApplicationContext(), TelephonyManager.CALL_STATE_OFFHOOK, null); }
                catch (Throwable ignore) {}
            }
        }
        changed();
    }

    /**
     * Тихо заводим в Tracker ленту любого звонка со штатного диалера. Если Tracker уже ведёт
     * этот же номер (начат меньше минуты назад) — просто привязываемся к нему.
     * Ошибка не валит сервис.
     */
    private static void track(Context ctx, Line l) {
        // Emergency calls, lines already attached and lines without a normalized number are never
        // tracked.
        if (l.emergency || l.tracked || l.phone == null) return;
        try {
            Tracker.CallInfo cur = Tracker.current();
            // While Tracker holds a live call, no second one is started: the line binds to it only
            // for the same number started under 60,000 ms ago, e.g. 30 s binds, 90 s leaves the
            // line untracked.
            if (cur != null && !cur.ended) {
                if (l.phone.equals(cur.phone)
                        && System.currentTimeMillis() - cur.startAt < 60_000) {
                    l.tracked = true; l.localId = cur.localId;
                }
                return;
            }
            // Tracker ничего не ведёт — заводим ленту и привязываемся, если номер совпал.
            Tracker.onScreen(ctx, l.raw, l.incoming);
            Tracker.CallInfo now = Tracker.current();
            if (now != null && !now.ended && l.phone.equals(now.phone)) {
                l.tracked = true; l.localId = now.localId;
                // A conversation that began before tracking was set up is reported right away.
                if (l.connectedAt > 0) Tracker.onState(ctx, TelephonyManager.CALL_STATE_OFFHOOK, null);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Закончился звонок — решаем, спрашивать ли итог по сделке: только по известному клиенту
     * после состоявшегося разговора, если в настройках не «never» и карточку не открывали.
     */
    private static void ended(Context ctx, Line l) {
        try {
            // Untracked lines change neither outcome state nor Tracker.
            if (l.tracked) {
                // The setting defaults to "clients" when absent, so only "never" turns the
                // question off here.
                String outcomeMode = NumbersDb.settings(ctx).optString("outcome", "clients");
                // Example: a missed call from a known client has connectedAt 0, so no question is
                // asked, but Tracker still gets its final onState below.
                if (l.known() && l.connectedAt > 0 && !"never".equals(outcomeMode)
                        && l.localId != null && !l.bookOpened) {
                    // Итог по этому звонку спрашивает наш экран.
                    outcomeLine = l;
                    synchronized (outcomeOwned) { outcomeOwned.add(l.localId); }
                    // The screen is started only when InCallActivity is not alive and no live call
                    // remains.
                    if (!InCallActivity.alive && top().isEmpty()) showUi(ctx);
                }
                Tracker.onState(ctx, TelephonyManager.CALL_STATE_IDLE, null);
            }
        } catch (Throwable ignore) {}
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    static int state(Call c) {
        try {
            // On API 31+ the state is read from the details; any exception counts as disconnected,
            // so top() and the other filters drop a broken call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return c.getDetails().getState();
            return c.getState();
        } catch (Throwable e) { return Call.STATE_DISCONNECTED; }
    }

    static Line find(Call c) {
        // Linear scan by reference; returns null once the line has been removed.
        for (Line l : lines) if (l.call == c) return l;
        return null;
    }

    /** Верхнеуровневые (не участники конференции) живые звонки, в порядке добавления. */
    static List<Line> top() {
        List<Line> out = new ArrayList<Line>();
        for (Line l : lines) {
            // Conference children are skipped so a conference appears once through its parent; if
            // getParent throws, the line is kept.
            try { if (l.call.getParent() != null) continue; } catch (Throwable ignore) {}
            if (state(l.call) == Call.STATE_DISCONNECTED) continue;
            out.add(l);
        }
        return out;
    }

    /** Первый звонящий входящий. */
    static Line ringing() {
        // The first ringing line in add order wins.
        for (Line l : top()) if (state(l.call) == Call.STATE_RINGING) return l;
        return null;
    }

    /** Самый «главный» звонок — для подписей / экрана / уведомления: первый активный или
     *  набираемый, иначе первый на удержании. Входящий сюда не попадает — его отдаёт ringing(). */
    static Line foreground() {
        // Any listed live state returns at once in add order, and a held call is only the
        // fallback; e.g. A held then B active gives B, both held gives A, and only a ringing call
        // gives null.
        Line holding = null;
        for (Line l : top()) {
            int st = state(l.call);
            if (st == Call.STATE_ACTIVE || st == Call.STATE_DIALING || st == Call.STATE_CONNECTING
                    || st == Call.STATE_PULLING_CALL || st == Call.STATE_SELECT_PHONE_ACCOUNT
                    || st == Call.STATE_NEW || st == Call.STATE_DISCONNECTING) return l;
            if (st == Call.STATE_HOLDING && holding == null) holding = l;
        }
        return holding;
    }

    /** Второй звонок (удержание), если есть — для mini-card с инструментами конференции. */
    static Line held(Line fg) {
        // If fg is itself held and another call is held too, the other one is returned.
        for (Line l : top()) if (l != fg && state(l.call) == Call.STATE_HOLDING) return l;
        return null;
    }

    /** Хоть один звонок «жив». */
    static boolean active() { return !top().isEmpty(); }

    static void changed() {
        // The notification and wake lock are refreshed before listeners run, and each step's
        // failure is swallowed.
        if (inst != null) { try { inst.updateNotification(); inst.updateProx(); } catch (Throwable ignore) {} }
        for (Runnable l : listeners) { try { l.run(); } catch (Throwable ignore) {} }
    }

    // ── Действия (идут только через Call-API) ────────────────────────────

    static void answer(Line l) {
        if (l == null) return;
        // Video state 0 is audio-only.
        try { l.call.answer(0); } catch (Throwable ignore) {}
    }

    static void decline(Line l) {
        if (l == null) return;
        // false with null means no text message is sent with the rejection.
        try { l.call.reject(false, null); } catch (Throwable ignore) {}
    }

    /**
     * Отклонить вызов ответом по смс — одно нажатие, без открытия мессенджера. Для незнакомого
     * номера идём штатным путём (reject с сообщением). Для известного клиента отклоняем вызов
     * и шлём свой ответ через SmsSender — но только если на этот номер можно ответить.
     *
     * @return true, если ответ ушёл. false — известному ответить нельзя (звонок не отклонён)
     *         либо ответ не удался и звонок отклонён обычным reject(false).
     */
    static boolean declineWithText(Context ctx, Line l, String text) {
        // If sendReply throws after the reject, control falls through to decline() on the already
        // rejected call and false is returned.
        if (l == null || text == null) return false;
        try {
            if (l.known()) {
                // Известный клиент — отклоняем и отвечаем своим смс.
                if (l.phone != null && SmsSender.canReply(ctx, l.phone)) {
                    l.call.reject(false, null);
                    SmsSender.sendReply(ctx, l.phone, text, l.subId);
                    return true;
                }
                return false; // ответить нельзя — звонок не отклоняем
            }
            if (canRespondViaText(l)) {
                l.call.reject(true, text);
                return true;
            }
        } catch (Throwable ignore) {}
        decline(l); // ничего не вышло — звонок всё равно отклоняем
        return false;
    }

    /** Умеет ли звонок отклонение ответом по смс (CAPABILITY_RESPOND_VIA_TEXT). */
    static boolean canRespondViaText(Line l) {
        // A null line or a failing capability read both count as unable.
        try { return l != null && l.call.getDetails().can(Call.Details.CAPABILITY_RESPOND_VIA_TEXT); }
        catch (Throwable e) { return false; }
    }

    /**
     * Готовые фразы отклонения вызова: для неизвестного номера — из Telecom (не больше 4),
     * иначе или если список пуст — SmsSender.REPLIES.
     */
    static List<String> replies(Line l) {
        List<String> out = new ArrayList<String>();
        try {
            // Telecom's canned texts are used only for unknown numbers; with six entries where one
            // is blank, the first four non-blank trimmed ones are kept.
            List<String> canned = l != null ? l.call.getCannedTextResponses() : null;
            if (canned != null && !l.known()) {
                for (String c : canned) {
                    if (c == null) continue;
                    String s = c.trim();
                    if (!s.isEmpty() && out.size() < 4) out.add(s);
                }
            }
        } catch (Throwable ignore) {}
        // The fallback is used for known clients, a null line, an empty canned list or a failing
        // read.
        if (out.isEmpty()) for (String s : SmsSender.REPLIES) out.add(s); // запасной список
        return out;
    }

    static void hangup(Line l) {
        if (l == null) return;
        try {
            int st = state(l.call);
            // A ringing call is rejected rather than disconnected.
            if (st == Call.STATE_RINGING) l.call.reject(false, null);
            else l.call.disconnect();
        } catch (Throwable ignore) {}
    }

    static boolean canHold(Line l) {
        if (l == null) return false;
        try {
            // Either hold capability flag counts.
            return l.call.getDetails().can(Call.Details.CAPABILITY_HOLD)
                || l.call.getDetails().can(Call.Details.CAPABILITY_SUPPORT_HOLD);
        } catch (Throwable e) { return false; }
    }

    static void toggleHold(Line l) {
        if (l == null) return;
        try {
            // Any state other than holding is sent hold(), whether or not the call can be held
            // there.
            if (state(l.call) == Call.STATE_HOLDING) l.call.unhold();
            else l.call.hold();
        } catch (Throwable ignore) {}
    }

    /** swapConference, если звонок это умеет, иначе unhold второго. */
    static void swap(Line active, Line other) {
        try {
            // Without the swap capability on the active call, swapping falls back to unholding the
            // other call.
            if (active != null && active.call.getDetails().can(Call.Details.CAPABILITY_SWAP_CONFERENCE)) {
                active.call.swapConference();
                return;
            }
            if (other != null) other.call.unhold();
        } catch (Throwable ignore) {}
    }

    /**
     * Можно ли свести эти два звонка в конференцию: CAPABILITY_MERGE_CONFERENCE у активного
     * или второй звонок в его conferenceableCalls.
     */
    static boolean canMerge(Line fg, Line other) {
        if (fg == null) return false;
        try {
            // The merge capability alone is enough, even when other is null.
            if (fg.call.getDetails().can(Call.Details.CAPABILITY_MERGE_CONFERENCE)) return true;
            if (other != null && fg.call.getConferenceableCalls().contains(other.call)) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    static void merge(Line fg, Line other) {
        if (fg == null) return;
        try {
            // Второй звонок в conferenceableCalls — conference(), иначе mergeConference().
            if (other != null && fg.call.getConferenceableCalls().contains(other.call)) {
                fg.call.conference(other.call);
            } else {
                fg.call.mergeConference();
            }
        } catch (Throwable ignore) {}
    }

    /** answerWaiting: опционально endFg + answer newCall. */
    static void answerWaiting(Line incoming, Line fg, boolean endFg) {
        if (incoming == null) return;
        // The foreground call is asked to disconnect and the answer is sent right after, without
        // waiting for the disconnect to finish.
        if (endFg && fg != null) { try { fg.call.disconnect(); } catch (Throwable ignore) {} }
        answer(incoming);
    }

    static void mute(boolean on) {
        if (inst == null) return;
        try { inst.setMuted(on); } catch (Throwable ignore) {}
    }

    /**
     * r is one of the CallAudioState route constants.
     */
    static void route(int r) { if (inst == null) return; try { inst.setAudioRoute(r); } catch (Throwable ignore) {} }

    static void bluetooth(BluetoothDevice d) {
        if (inst == null) return;
        try {
            // On API 28+ a given device is requested directly; otherwise the generic Bluetooth
            // route is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && d != null) inst.requestBluetoothAudio(d);
            else inst.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
        } catch (Throwable ignore) {}
    }

    /**
     * DTMF-тон: играем 180 мс и останавливаем вручную — иначе тон звучит до stopDtmfTone.
     */
    static void dtmf(final Line l, char tone) {
        if (l == null) return;
        try {
            l.call.playDtmfTone(tone);
            // The stop is posted only after play succeeded, so a throwing playDtmfTone schedules
            // no stop.
            Calls.MAIN.postDelayed(new Runnable() { public void run() {
                try { l.call.stopDtmfTone(); } catch (Throwable ignore) {}
            }}, 180);
        } catch (Throwable ignore) {}
    }

    /** Глушит рингтон, звонок продолжается. */
    static void silenceRinger(Context ctx) {
        try {
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) tm.silenceRinger();
        } catch (Throwable ignore) {}
    }

    static boolean isEmergency(Context ctx, Call c, String raw) {
        try {
            // The network-identified emergency property counts only on API 30+, callback mode on
            // every version; the number check runs last, also when reading properties throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && c.getDetails().hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL)) return true;
            if (c.getDetails().hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE)) return true;
        } catch (Throwable ignore) {}
        return Dialer.isEmergency(ctx, raw);
    }

    /**
     * Всплытие полноэкранного InCallActivity. Подстраховка — PI на уведомлении.
     */
    static void showUi(Context ctx) {
        try {
            // NEW_TASK is needed because ctx can be the service or application context;
            // NO_USER_ACTION keeps the current activity from getting onUserLeaveHint.
            Intent i = new Intent(ctx, InCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            ctx.startActivity(i);
        } catch (Throwable ignore) {}
    }

    // ── Каналы уведомлений ──────────────────────────────────────────────

    static void channels(Context ctx) {
        // Notification channels exist only on API 26+, where notifications without one are not
        // shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ring = new NotificationChannel(CH_RING, "Входящий звонок", NotificationManager.IMPORTANCE_HIGH);
        ring.setDescription("Экран входящего звонка elletix (мелодию играет телефон)");
        // Sound and vibration are off on the ring channel so its alert does not overlap the
        // ringtone.
        ring.setSound(null, null);
        ring.enableVibration(false);
        ring.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ring);

        // Low importance keeps the ongoing-call notification quiet; badges are off.
        NotificationChannel call = new NotificationChannel(CH_CALL, "Идёт звонок", NotificationManager.IMPORTANCE_LOW);
        call.setDescription("Текущий звонок: вернуться к экрану, завершить");
        call.setShowBadge(false);
        nm.createNotificationChannel(call);
    }

    /**
     * Request codes 1 and 2 keep the content and full-screen intents as separate PendingIntents;
     * FLAG_IMMUTABLE sets the mutability flag that API 31+ requires.
     */
    private PendingIntent screen(int req) {
        Intent i = new Intent(this, InCallActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, req, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Постоянное уведомление. Канал ring для входящего без другого звонка (fullScreenIntent →
     * полноэкранка на локе), канал call для остальных случаев. На обоих — setContentIntent = PI InCallActivity.
     */
    private void updateNotification() {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
        List<Line> tops = top();
        if (tops.isEmpty()) { nmc.cancel(ID_CALL); return; }
        Line ringing = ringing();
        Line fg = foreground();
        // Ring mode needs a ringing call and no foreground call; e.g. an active call plus a
        // waiting one gives ring false, shows the active call and the text "Второй звонок: " plus
        // the caller's name.
        boolean ring = ringing != null && fg == null;
        Line show = ring ? ringing : (fg != null ? fg : tops.get(0));
        String body;
        if (ring) body = "Входящий звонок";
        else {
            int st = state(show.call);
            if (st == Call.STATE_HOLDING) body = "На удержании";
            else if (st == Call.STATE_ACTIVE) body = "Разговор";
            else body = "Набор номера";
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, ring ? CH_RING : CH_CALL)
            .setSmallIcon(R.drawable.kl_stat)
            .setColor(Ui.SAGE)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(!ring)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(new NotificationCompat.Builder(this, ring ? CH_RING : CH_CALL)
                .setSmallIcon(R.drawable.kl_stat).setColor(Ui.SAGE)
                .setContentTitle(ring ? "Входящий звонок" : "Идёт звонок")
                .build())
            .setContentTitle(show.name())
            .setContentIntent(screen(1));
        if (ring) {
            b.setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setFullScreenIntent(screen(2), true)
                .addAction(0, "Отклонить", DialerReceiver.pending(this, DialerReceiver.DECLINE))
                .addAction(0, "Принять", DialerReceiver.pending(this, DialerReceiver.ANSWER));
        } else {
            b.setContentText(tops.size() > 1 && ringing != null ? "Второй звонок: " + ringing.name() : body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(0, "Завершить", DialerReceiver.pending(this, DialerReceiver.HANGUP));
            // The chronometer counts from the first connection, so a held call still shows its
            // total time.
            if (show.connectedAt > 0) b.setWhen(show.connectedAt).setUsesChronometer(true).setShowWhen(true);
            else b.setShowWhen(false);
        }
        try { nmc.notify(ID_CALL, b.build()); } catch (Throwable ignore) {}
    }

    // ── Proximity-wakelock (звонок у лица гасит экран) ───────────────────

    private void updateProx() {
        // The lock is dropped when nothing is in the foreground or a call is ringing.
        Line fg = foreground();
        if (fg == null || ringing() != null) { releaseProx(); return; }
        int st = state(fg.call);
        boolean talking = st == Call.STATE_ACTIVE || st == Call.STATE_DIALING
            || st == Call.STATE_CONNECTING;
        int route = audio != null ? audio.getRoute() : CallAudioState.ROUTE_EARPIECE;
        // The lock is held only while talking through the earpiece with the keypad closed.
        boolean shouldHold = talking && route == CallAudioState.ROUTE_EARPIECE && !InCallActivity.keypadOpen;
        try {
            if (!shouldHold) { releaseProx(); return; }
            if (prox == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Without support the method returns with no lock and retries on the next
                // changed().
                if (pm == null || !pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
                prox = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "elletix:call");
                // Not reference-counted, so one release frees it however many times it was
                // acquired.
                prox.setReferenceCounted(false);
            }
            // The timeout caps the hold at 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
            if (!prox.isHeld()) prox.acquire(6 * 60 * 60 * 1000L);
        } catch (Throwable ignore) {}
    }

    private void releaseProx() {
        // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the object near the sensor
        // moves away.
        try { if (prox != null && prox.isHeld()) prox.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY); }
        catch (Throwable ignore) {}
    }
}
