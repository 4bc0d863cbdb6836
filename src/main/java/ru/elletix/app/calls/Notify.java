/*
 * Builds and posts the app's call notifications: a card for an incoming call, a prompt to record
 * how a call ended, a tap-to-dial prompt, a test notification, and the silent ongoing notification
 * for a background service. Every entry point calls channels first, so on Android 8 and later the
 * channel exists before a builder names it. All posting goes through post, which drops the
 * notification when the user has turned notifications off. Tap targets are path templates from
 * NumbersDb.path whose placeholders are filled from a per-call map by Nav.fill. Each tap or action
 * is wrapped with its own request code.
 */
package ru.elletix.app.calls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.elletix.app.R;
import ru.elletix.app.lock.AppLock;

/**
 * Уведомления звонков: карточка входящего, итог звонка, набор с компьютера,
 * проверка уведомлений и постоянное уведомление сервиса.
 */
final class Notify {
  private Notify() {}

  // ── каналы ──────────────────────────────────────────────────────────────────────
  static final String CH_IN = "kl_calls_in";         // карточка входящего (IMPORTANCE_HIGH)
  static final String CH_OUT = "kl_calls_outcome";   // итог «чем закончился звонок»
  static final String CH_DIAL = "kl_calls_dial";     // «нажмите, чтобы позвонить»
  static final String CH_SVC = "kl_work_phone";      // тихий постоянный
  /**
   * Kept only so channels can delete it; the service now uses CH_SVC.
   */
  static final String CH_SVC_OLD = "kl_calls_service";
  // ── id ──────────────────────────────────────────────────────────────────────────
  static final int ID_IN = 7102;
  static final int ID_DIAL = 7103;
  /**
   * Outcome ids fall in 7200..7699, above ID_IN, ID_DIAL, ID_SVC and the test id 7190, so an
   * outcome never replaces any of those.
   */
  static final int ID_OUTCOME_BASE = 7200; // + hash(localId)%500 → до 500 параллельных итогов
  static final int ID_SVC = 7101;

  /** Каналы создаются при каждом вызове; старый канал сервиса удаляется. */
  static void channels(Context ctx) {
    // Earlier releases have no channels, so there is nothing to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // Recreating an existing channel on every call is harmless, because the platform keeps any
    // importance or sound the user has since changed.
    NotificationChannel in = new NotificationChannel(CH_IN, "Кто звонит", NotificationManager.IMPORTANCE_HIGH);
    in.setDescription("Карточка клиентки при входящем, если не разрешено «Поверх других приложений»");
    // High importance gives a heads-up card, while it stays silent and does not vibrate.
    in.setSound(null, null);
    in.enableVibration(false);
    nm.createNotificationChannel(in);

    NotificationChannel out = new NotificationChannel(CH_OUT, "Итог звонка",
        NotificationManager.IMPORTANCE_HIGH);
    out.setDescription("«Чем закончился звонок?» после разговора с клиенткой");
    nm.createNotificationChannel(out);

    NotificationChannel dial = new NotificationChannel(CH_DIAL, "Звонок с компьютера",
        NotificationManager.IMPORTANCE_HIGH);
    dial.setDescription("«Нажмите, чтобы позвонить», когда звонок запущен с компьютера");
    nm.createNotificationChannel(dial);

    try {
      // Errors here are swallowed so that a failed delete cannot stop the service channel below
      // from being created.
      if (nm.getNotificationChannel(CH_SVC_OLD) != null) nm.deleteNotificationChannel(CH_SVC_OLD);
    } catch (Throwable ignored) {}
    NotificationChannel svc = new NotificationChannel(CH_SVC, "Рабочий телефон (в фоне)",
        NotificationManager.IMPORTANCE_MIN);
    svc.setDescription("Тихое постоянное уведомление: телефон определяет клиентов при звонке");
    svc.setShowBadge(false);
    svc.setSound(null, null);
    svc.enableVibration(false);
    svc.enableLights(false);
    svc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    nm.createNotificationChannel(svc);
  }

  private static boolean allowed(Context ctx) {
    // Checks only the app-wide switch, not whether a single channel is blocked.
    return NotificationManagerCompat.from(ctx).areNotificationsEnabled();
  }

  private static void post(Context ctx, int id, Notification n) {
    // Returns silently when notifications are off; callers get no signal that nothing was shown.
    if (!allowed(ctx)) return;
    try {
      NotificationManagerCompat.from(ctx).notify(id, n);
    } catch (SecurityException ignored) {
      // разрешение POST_NOTIFICATIONS отняли между проверкой и notify
    }
  }

  static void cancel(Context ctx, int id) {
    // Cancels without the allowed check, so stale cards are removed even after notifications are
    // switched off.
    NotificationManagerCompat.from(ctx).cancel(id);
  }

  static void cancelIncoming(Context ctx) {
    cancel(ctx, ID_IN);
  }

  private static String optTrimmed(JSONObject o, String k) {
    // Treats a missing key, a JSON null and blank text alike: " abc " gives "abc", while "   "
    // gives null.
    if (o == null || !o.has(k) || o.isNull(k)) return null;
    String v = o.optString(k, "").trim();
    return v.isEmpty() ? null : v;
  }

  // ── карточка входящего: известная клиентка или новый номер ──────────────────────
  static void incoming(Context ctx, Tracker.CallInfo call) {
    channels(ctx);
    TimeZone tz = NumbersDb.tz(ctx);
    long now = System.currentTimeMillis();
    // Placeholders for the path templates; "key" is added only for a known card and may be null.
    Map<String, String> p = new HashMap<>();
    p.put("phone", call.phone);
    p.put("localId", call.localId);
    // The card expires after 120000 ms (two minutes). Because it always uses ID_IN, a repost
    // replaces the previous card, and only-alert-once keeps updates quiet.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_IN)
        .setSmallIcon(R.drawable.kl_stat)
        .setColor(Ui.SAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_STATUS)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setTimeoutAfter(2 * 60 * 1000L)
        .setOnlyAlertOnce(true);

    if (call.card != null) {
      JSONObject c = call.card;
      // While the app is locked, the debt amount and the note are left out of the notification.
      boolean locked = AppLock.lockedNow(ctx); // приложение заблокировано — без сумм и заметок
      p.put("key", optTrimmed(c, "key"));
      String name = optTrimmed(c, "name");
      StringBuilder sub = new StringBuilder();
      // Zero or a negative result is read as "no last visit".
      long lastAt = Fmt.parse(c.opt("lastAt"));
      if (lastAt > 0) sub.append(Fmt.ago(lastAt, now, tz));
      String lastLine = optTrimmed(c, "lastLine");
      // The separator is added only when the relative time came first: both present gives "ago ·
      // lastLine", and only lastLine gives just lastLine.
      if (lastLine != null) sub.append(sub.length() > 0 ? " · " : "").append(lastLine);
      // Starting from a copy of sub makes the collapsed text the first line of the expanded text.
      StringBuilder expand = new StringBuilder(sub);
      // второй ряд — только реальный сигнал: ВИП / долг / «не звонить». Ничего — ряда нет.
      StringBuilder flags = new StringBuilder();
      if (c.optBoolean("vip", false)) flags.append("VIP");
      // When locked, only the word is shown; otherwise the ruble amount follows.
      if (c.optLong("debt", 0) > 0) flags.append(flags.length() > 0 ? " · " : "")
          .append(locked ? "Долг" : "Долг " + Fmt.rub(c.optLong("debt", 0)));
      if (c.optBoolean("noCall", false)) flags.append(flags.length() > 0 ? " · " : "").append("Не звонить");
      if (flags.length() > 0) expand.append("\n").append(flags);
      JSONObject nextAppt = c.optJSONObject("next");
      // -1 marks a card with no next appointment, so the line below is skipped.
      long na = nextAppt != null ? Fmt.parse(nextAppt.opt("at")) : -1;
      if (na > 0) {
        expand.append("\nСледующая: ").append(Fmt.dShort(na, tz)).append(" ").append(Fmt.hm(na, tz))
            .append(optTrimmed(nextAppt, "service") != null ? " · " + optTrimmed(nextAppt, "service") : "");
      }
      String note = optTrimmed(c, "note");
      if (note != null && !locked) expand.append("\n").append(note);
      // путь из карточки берём, только если Nav.safePath его принимает, иначе — шаблон
      String own = optTrimmed(c, "cardPath");
      // The card's own path is used only when Nav.safePath accepts it; otherwise the configured
      // template is filled from p.
      String cardPath = Nav.safePath(own) != null ? own
          : Nav.fill(NumbersDb.path(ctx, "card", "/salon/clients/{key}"), p);
      String book = optTrimmed(c, "bookPath");
      String bookPath = Nav.safePath(book) != null ? book
          : Nav.fill(NumbersDb.path(ctx, "book", "/salon/calendar?book=1&client={key}"), p);

      // With no name, the title falls back to the formatted phone number, and an empty sub is
      // replaced by fixed text.
      b.setContentTitle(name != null ? name : Phones.pretty(call.phone))
          .setContentText(sub.length() > 0 ? sub.toString() : "клиентка точки")
          .setStyle(new NotificationCompat.BigTextStyle().bigText(expand))
          .setContentIntent(Nav.pending(ctx, 11, cardPath, call.localId))
          .addAction(0, "Карточка", Nav.pending(ctx, 12, cardPath, call.localId))
          .addAction(0, "Записать", Nav.pending(ctx, 13, bookPath, call.localId));
    } else {
      // An unknown number has no key, so the booking template takes the phone number instead.
      String bookNew = Nav.fill(NumbersDb.path(ctx, "bookNew", "/salon/calendar?book=1&phone={phone}"), p);
      b.setContentTitle("Новый номер · " + Phones.pretty(call.phone))
          .setContentText("нет среди клиенток точки — спросите имя")
          .setContentIntent(Nav.pending(ctx, 14, bookNew, call.localId))
          .addAction(0, "Записать как нового", Nav.pending(ctx, 15, bookNew, call.localId))
          .addAction(0, "Это спам", ActionReceiver.pending(ctx, 16, ActionReceiver.SPAM, call.localId, call.phone, null));
    }
    post(ctx, ID_IN, b.build());
  }

  // ── итог звонка: «чем закончился?» ──────────────────────────────────────────────
  static void outcome(Context ctx, Tracker.CallInfo call, String direction, Long dur, String eventId) {
    channels(ctx);
    Map<String, String> p = new HashMap<>();
    p.put("eventId", eventId);
    p.put("localId", call.localId);
    // Only a known card supplies a key; new numbers put null.
    p.put("key", call.card != null ? optTrimmed(call.card, "key") : null);
    p.put("phone", call.phone);
    String base = NumbersDb.path(ctx, "outcome", "/calls/outcome?event={eventId}&local={localId}");
    // The pick parameter is appended before filling, with "&" or "?" as needed. The default base
    // already has "?", giving "...&local={localId}&pick=booked", while a base "/x" gives
    // "/x?pick=booked".
    String pathBooked = Nav.fill(base + (base.contains("?") ? "&" : "?") + "pick=booked", p);
    String pathCallback = Nav.fill(base + (base.contains("?") ? "&" : "?") + "pick=callback", p);
    String pathOpen = Nav.fill(base, p);

    String who = (call.card != null ? optTrimmed(call.card, "name") : null);
    if (who == null) who = "Новый номер " + Phones.pretty(call.phone);
    // Any direction other than "out" is labelled incoming, and a null duration is left out.
    StringBuilder sub = new StringBuilder()
        .append("out".equals(direction) ? "исходящий" : "входящий")
        .append(dur != null ? " · " + Fmt.dur(dur) : "")
        .append(" · только что");

    // id — стабильный от localId и отдельный от входящей карточки
    int id = ID_OUTCOME_BASE + Math.abs(call.localId.hashCode() % 500);
    // hashCode() % 500 lies in -499..499, so Math.abs cannot overflow. For example, -37 gives id
    // 7237 and req 370, so the codes are 10371..10374. Slots are 10 apart and start at 10001,
    // clear of the codes 11..16, 70 and 80 used elsewhere.
    int req = (id - ID_OUTCOME_BASE) * 10;

    // Stays up to six hours (21600000 ms); the "Просто вопрос" action passes its own id so the
    // receiver can refer to this notification.
    NotificationCompat.Builder ob = new NotificationCompat.Builder(ctx, CH_OUT)
        .setSmallIcon(R.drawable.kl_stat)
        .setColor(Ui.SAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_REMINDER)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setContentTitle("Чем закончился звонок?")
        .setContentText(who + " · " + sub)
        .setAutoCancel(true)
        .setTimeoutAfter(6 * 60 * 60 * 1000L)
        .setContentIntent(Nav.pending(ctx, req + 10001, pathOpen))
        .addAction(0, "Записалась", Nav.pending(ctx, req + 10002, pathBooked))
        .addAction(0, "Перезвонить", Nav.pending(ctx, req + 10003, pathCallback))
        .addAction(0, "Просто вопрос",
            ActionReceiver.pending(ctx, req + 10004, ActionReceiver.QUESTION, call.localId, String.valueOf(id), eventId));
    // Each call has its own id, so prompts for different calls coexist, while a repeat for the
    // same localId replaces the earlier one.
    post(ctx, id, ob.build());
  }

  // ── «нажмите, чтобы позвонить» — звонок, запущенный с компьютера ────────────────
  // own=true → ещё и fullScreenIntent.
  static void dial(Context ctx, String cmd, String phone, String fallback, boolean own) {
    channels(ctx);
    Intent i = new Intent(ctx, DialActivity.class)
        .putExtra(DialActivity.EXTRA_PHONE, phone)
        .putExtra(DialActivity.EXTRA_CMD, cmd)
        .putExtra(DialActivity.EXTRA_OWN, own)
        .putExtra(Nav.EXTRA_NONCE, Store.nonce(ctx));
    // NO_HISTORY keeps DialActivity off the back stack once the user leaves it.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
    // Fixed request code 70 with FLAG_UPDATE_CURRENT makes a newer dial request overwrite the
    // extras of the existing PendingIntent.
    PendingIntent pending = PendingIntent.getActivity(ctx, 70, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_DIAL)
        .setSmallIcon(R.drawable.kl_stat)
        .setColor(Ui.SAGE)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentTitle(own ? "Нажмите, чтобы позвонить" : "Просят позвонить с этого телефона")
        .setContentText((fallback != null ? fallback + " · " : "") + Phones.pretty(phone))
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setTimeoutAfter(2 * 60 * 1000L)
        .setContentIntent(pending)
        .addAction(0, "Позвонить", pending);
    // Only when own is set does the prompt also ask for a full-screen launch.
    if (own) b.setFullScreenIntent(pending, true);
    // A single id means a newer dial prompt replaces the old one.
    post(ctx, ID_DIAL, b.build());
  }

  // ── проверка уведомлений: false, если они выключены ─────────────────────────────
  static boolean test(Context ctx) {
    channels(ctx);
    // True only means notifications were enabled at this moment; post can still drop the
    // notification silently on a SecurityException.
    if (!allowed(ctx)) return false;
    // Uses the outcome channel, so a blocked outcome channel shows up in this check; id 7190 is
    // outside the outcome range.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_OUT)
        .setSmallIcon(R.drawable.kl_stat)
        .setColor(Ui.SAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentTitle("Проверка elletix")
        .setContentText("Уведомления работают — так придёт «Итог?» после звонка")
        .setAutoCancel(true)
        .setTimeoutAfter(30 * 1000L);
    post(ctx, 7190, b.build());
    return true;
  }

  // ── тихое постоянное уведомление сервиса ────────────────────────────────────────
  static Notification service(Context ctx) {
    // Returns the notification instead of posting it, so the caller decides how to attach it.
    channels(ctx);
    return new NotificationCompat.Builder(ctx, CH_SVC)
        .setSmallIcon(R.drawable.kl_stat)
        .setColor(Ui.SAGE)
        .setContentTitle("Elletix: рабочий телефон включён")
        .setContentText("Определяет клиентов при звонке")
        .setOngoing(true)
        .setShowWhen(false)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFAULT)
        .setContentIntent(Nav.pending(ctx, 80, NumbersDb.path(ctx, "settings", "/settings/calls")))
        .build();
  }
}
