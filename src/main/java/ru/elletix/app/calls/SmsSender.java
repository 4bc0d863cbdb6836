package ru.elletix.app.calls;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.elletix.app.R;

/**
 * «Отправить SMS клиентке»: компьютер отдаёт задачу, телефон шлёт SMS со своего номера.
 *
 * Чужой текст отправляется только после подтверждения пользователем в уведомлении;
 * номер — только российский мобильный; число частей ограничено. Статусы отправки и
 * доставки отчитываются на сервер. Отдельно — короткие ответы на входящие SMS
 * с дневным лимитом на номер.
 */
public final class SmsSender {

    /** Предел частей: 3 для задач с компьютера, 2 для ответов. Длиннее → ошибка, не слать. */
    private static final int MAX_PARTS = 3;
    private static final int MAX_REPLY_PARTS = 2;

    /** Допустимый id задачи. */
    private static final Pattern ID_RE = Pattern.compile("^[A-Za-z0-9_\\-]{1,64}$");
    /** Запрос подтверждения живёт 10 минут. */
    private static final long PENDING_MS = 10 * 60_000L;
    /** Как долго помним уже обработанные id (дедуп повторов задачи). */
    private static final long DONE_KEEP_MS = 14 * 86_400_000L;

    /** Готовые ответы для выбора на телефоне. */
    static final String[] REPLIES = {
        "Перезвоню через 10 минут",
        "Сейчас не могу говорить, напишите, пожалуйста",
        "Перезвоню позже",
    };

    /** Действия PendingIntent (отправка/доставка + подтверждение от пользователя). */
    static final String ACTION_SENT = "ru.elletix.app.calls.SMS_SENT";
    static final String ACTION_DELIVERED = "ru.elletix.app.calls.SMS_DELIVERED";
    static final String ACTION_CONFIRM = "ru.elletix.app.calls.SMS_CONFIRM";
    static final String ACTION_DECLINE = "ru.elletix.app.calls.SMS_DECLINE";

    static final String CH_SMS = "kl_sms";

    private static final int MAX_REPLIES_PER_DAY = 3;
    private static final long DAY_MS = 86_400_000L;
    private static final Pattern PHONE_RE = Pattern.compile("^79\\d{9}$");

    private SmsSender() {}

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("kl_sms", Context.MODE_PRIVATE);
    }

    /** Есть ли на устройстве возможность СЛАТЬ (пермиссия SEND_SMS выдана + есть телефония). */
    public static boolean capable(Context c) {
        try {
            if (!Calls.hasPerm(c, Manifest.permission.SEND_SMS)) return false;
            return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        } catch (Exception e) {
            return false;
        }
    }

    /** Готовность к отправке; сейчас совпадает с {@link #capable}. */
    public static boolean ready(Context c) { return capable(c); }

    /** Можно ли СЕЙЧАС отвечать на этот номер: номер — российский мобильный (^79\d{9}$)
     *  и дневной лимит ответов не исчерпан. */
    public static boolean canReply(Context c, String from) {
        if (c == null || !ready(c)) return false;
        String n = mobile(from);
        return n != null && replyAllowed(c.getApplicationContext(), n);
    }

    /** Обработка задачи на отправку SMS, пришедшей с компьютера. */
    static void handle(Context c, JSONObject o) {
        String id = o.optString("id", "");
        if (!ID_RE.matcher(id).matches()) return;                 // мусор — молча отбросить
        if (isDone(c, id)) { report(c, id, "failed", "duplicate", -1); return; } // повтор задачи

        // Шлём только на российский мобильный и только непустой текст до 1000 символов,
        // иначе — failed с кодом bad_phone.
        String phone = mobile(o.optString("phone", null));
        String text = o.optString("text", "");
        int sim = o.isNull("sim") ? 0 : o.optInt("sim", 0);
        if (phone == null || text.isEmpty() || text.length() > 1000) {
            markDone(c, id);
            report(c, id, "failed", "bad_phone", -1); return;
        }
        if (!capable(c)) { markDone(c, id); report(c, id, "failed", "no_permission", -1); return; }  // ни SMS, ни окна подтверждения
        if (!Store.enabled(c)) { markDone(c, id); report(c, id, "failed", "disabled", -1); return; }

        String name = o.isNull("name") ? null : o.optString("name", null);
        if (o.optBoolean("own", false)) {
            // Свой шаблон — без запроса подтверждения.
            send(c, id, phone, text, sim, MAX_PARTS);
        } else {
            // Чужой текст — только после подтверждения пользователем; имя нужно лишь для заголовка запроса.
            askConfirm(c, id, phone, text, sim, name);
        }
    }

    /** ТОЛЬКО российский мобильный; иначе null. */
    static String mobile(String phone) {
        String n = Phones.norm(phone);
        return (n != null && PHONE_RE.matcher(n).matches()) ? n : null;
    }

    /** Разбить (SmsManager.divideMessage) и отправить.
     *  Возвращает код отказа или null при успехе старта. sim<=0 → SIM по умолчанию. */
    static String send(Context c, String id, String phone, String text, int sim, int maxParts) {
        Context app = c.getApplicationContext();
        // Пометить сразу: повтор той же задачи не должен отправить SMS второй раз.
        markDone(app, id);
        int subId = subIdForSlot(app, sim);
        if (sim > 0 && subId < 0) {
            report(app, id, "failed", "no_sim", -1);
            return "no_sim";
        }
        SmsManager mgr = manager(app, subId);
        if (mgr == null) {
            report(app, id, "failed", "no_sms_manager", subId);
            return "no_sms_manager";
        }
        try {
            ArrayList<String> parts = mgr.divideMessage(text);
            if (parts == null || parts.isEmpty() || parts.size() > maxParts) {
                report(app, id, "failed", "too_long", subId);
                return "too_long";
            }
            int total = parts.size();
            // Счётчики частей — в prefs: статусы приходят позже через SmsStatusReceiver.
            sp(app).edit()
                    .putInt("n_" + id, total).putInt("s_" + id, 0).putInt("d_" + id, 0)
                    .putBoolean("f_" + id, false).putInt("sub_" + id, subId).apply();

            ArrayList<PendingIntent> sentPis = new ArrayList<>(total);
            ArrayList<PendingIntent> delPis = new ArrayList<>(total);
            for (int i = 0; i < total; i++) {
                sentPis.add(statusIntent(app, ACTION_SENT, id, i, total));
                delPis.add(statusIntent(app, ACTION_DELIVERED, id, i, total));
            }
            report(app, id, "sending", null, subId);
            if (total == 1) {
                mgr.sendTextMessage("+" + phone, null, parts.get(0), sentPis.get(0), delPis.get(0));
            } else {
                mgr.sendMultipartTextMessage("+" + phone, null, parts, sentPis, delPis);
            }
            return null;
        } catch (SecurityException se) {
            report(app, id, "failed", "no_permission", subId);
            return "no_permission";
        } catch (Exception e) {
            report(app, id, "failed", "send_error", subId);
            return "send_error";
        }
    }

    // Произвольный ответ клиентке

    /** Отправить ПРОИЗВОЛЬНЫЙ ответ на номер. Строго: SEND_SMS есть + номер РФ-мобильный
     *  ({@link #mobile}) + лимит не превышен + ≤{@value #MAX_REPLY_PARTS} частей. Возвращает
     *  успех старта, не факт доставки. */
    public static boolean sendReply(Context c, String to, String text, int subId) {
        if (c == null || text == null || text.trim().isEmpty()) return false;
        String phone = mobile(to);
        if (phone == null || !capable(c)) return false;
        Context app = c.getApplicationContext();
        if (!replyAllowed(app, phone)) return false;
        SmsManager mgr = manager(app, subId);
        if (mgr == null) return false;
        String body = text.trim();
        try {
            ArrayList<String> parts = mgr.divideMessage(body);
            if (parts == null || parts.isEmpty() || parts.size() > MAX_REPLY_PARTS) return false;
            if (parts.size() == 1) {
                mgr.sendTextMessage("+" + phone, null, parts.get(0), null, null);
            } else {
                mgr.sendMultipartTextMessage("+" + phone, null, parts, null, null);
            }
            markReply(app, phone);
            // Отчёт на сервер; SMS уже ушло, сбой отчёта не ошибка.
            reportReply(app, phone, body, parts.size(), subId);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Лимит ответов: метки времени отправок на номер за последние сутки, в prefs.
    // Ключ — SHA-256 от номера (первые 12 байт в hex), а не сам номер.
    private static String numKey(String phone) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(("kl-reply:" + phone).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("rp_");
            for (int i = 0; i < 12; i++) sb.append(String.format("%02x", d[i]));
            return sb.toString();
        } catch (Exception e) {
            return "rp_" + Integer.toHexString(phone.hashCode());
        }
    }

    private static boolean replyAllowed(Context c, String phone) {
        String csv = sp(c).getString(numKey(phone), "");
        long dayAgo = System.currentTimeMillis() - DAY_MS;
        int n = 0;
        for (String s : csv.split(",")) {
            try { if (!s.isEmpty() && Long.parseLong(s) > dayAgo) n++; }
            catch (NumberFormatException ignore) {}
        }
        return n < MAX_REPLIES_PER_DAY;
    }

    /** Отметить отправку и подчистить метки старше суток. */
    private static void markReply(Context c, String phone) {
        SharedPreferences p = sp(c);
        String k = numKey(phone);
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        for (String s : p.getString(k, "").split(",")) {
            try { if (!s.isEmpty() && Long.parseLong(s) > now - DAY_MS) sb.append(s).append(','); }
            catch (NumberFormatException ignore) {}
        }
        sb.append(now);
        SharedPreferences.Editor ed = p.edit().putString(k, sb.toString());
        // Удалить записи других номеров, последняя метка которых старше суток.
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            if (e.getKey().startsWith("rp_") && !e.getKey().equals(k) && e.getValue() instanceof String) {
                String[] ts = ((String) e.getValue()).split(",");
                try {
                    if (Long.parseLong(ts[ts.length - 1]) < now - DAY_MS) ed.remove(e.getKey());
                } catch (NumberFormatException ignore) { ed.remove(e.getKey()); }
            }
        }
        ed.apply();
    }

    /** Отчёт об отправленном ответе на сервер. */
    private static void reportReply(Context c, String phone, String text, int parts, int subId) {
        if (!Store.registered(c)) return;   // телефон не зарегистрирован — отчёт не шлём
        JSONObject body = new JSONObject();
        try {
            body.put("localId", "r_" + UUID.randomUUID().toString().replace("-", ""));
            body.put("phone", phone);
            body.put("text", text);
            body.put("parts", parts);
            if (subId >= 0) body.put("subId", subId);
            body.put("at", Tracker.iso(System.currentTimeMillis()));
        } catch (Exception e) { return; }
        Calls.post(c, "/api/app/sms/reply", body);
    }

    /** Subscription id по номеру слота (с 1). {@code <=0} → -1 (SIM по умолчанию). */
    static int subIdForSlot(Context c, int slot) {
        if (slot <= 0) return -1;
        if (!Calls.hasPerm(c, Manifest.permission.READ_PHONE_STATE)) return -1;
        try {
            SubscriptionManager sm =
                    (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return -1;
            SubscriptionInfo si = sm.getActiveSubscriptionInfoForSimSlotIndex(slot - 1);
            return si != null ? si.getSubscriptionId() : -1;
        } catch (Exception e) { return -1; }
    }

    static SmsManager manager(Context c, int subId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SmsManager base = c.getSystemService(SmsManager.class);
                if (base == null) return null;
                return subId >= 0 ? base.createForSubscriptionId(subId) : base;
            }
            //noinspection deprecation
            return subId >= 0 ? SmsManager.getSmsManagerForSubscriptionId(subId) : SmsManager.getDefault();
        } catch (Exception e) {
            return null;
        }
    }

    /** SIM-слоты устройства для сервера: [{slot, carrier}], не больше 4. */
    static JSONArray simsJson(Context c) {
        JSONArray a = new JSONArray();
        if (!Calls.hasPerm(c, Manifest.permission.READ_PHONE_STATE)) return a;
        try {
            SubscriptionManager sm =
                    (SubscriptionManager) c.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subs = sm != null ? sm.getActiveSubscriptionInfoList() : null;
            if (subs == null) return a;
            for (SubscriptionInfo si : subs) {
                int slot = si.getSimSlotIndex();
                if (slot < 0) continue;   // нет слота — пропустить
                JSONObject o = new JSONObject().put("slot", slot + 1);
                CharSequence cn = si.getCarrierName();
                String carrier = cn != null ? cn.toString().trim() : "";
                if (carrier.length() > 40) carrier = carrier.substring(0, 40);
                o.put("carrier", carrier);
                a.put(o);
                if (a.length() >= 4) break;
            }
        } catch (Exception ignore) {}
        return a;
    }

    /**
     * Фоновый отчёт о возможности слать SMS и SIM-картах. Шлётся при смене сигнатуры
     * (capable+SIM) или не реже раза в 6 ч. Сбои глушим.
     */
    static void reportStatusAsync(Context c) {
        Context app = c.getApplicationContext();
        if (!Store.registered(app)) return;
        Calls.IO.execute(() -> {
            try {
                boolean capable = capable(app);
                String sig = (capable ? "1" : "0") + simsJson(app).toString();
                boolean changed = !sig.equals(sp(app).getString("statusSig", ""));
                boolean due = System.currentTimeMillis() - sp(app).getLong("statusAt", 0) >= 6 * 3_600_000L;
                if (!changed && !due) return;
                JSONObject body = new JSONObject()
                        .put("smsCapable", capable)
                        .put("sims", simsJson(app));
                if (Api.call(app, "POST", "/api/app/sms/status", body, 15_000).ok()) {
                    sp(app).edit().putString("statusSig", sig)
                            .putLong("statusAt", System.currentTimeMillis()).apply();
                }
            } catch (Exception ignore) {}   // best-effort
        });
    }

    /** PendingIntent отправки/доставки части. requestCode и Uri уникальны по (id, part, stage). */
    private static PendingIntent statusIntent(Context c, String action, String id, int part, int total) {
        Intent i = new Intent(c, SmsStatusReceiver.class);
        i.setAction(action);
        i.putExtra("id", id);
        i.putExtra("part", part);
        i.putExtra("total", total);
        i.setData(new Uri.Builder().scheme("klsms")
                .authority(ACTION_SENT.equals(action) ? "sent" : "dlv")
                .appendPath(id).appendPath(String.valueOf(part)).build());
        int code = (id.hashCode() * 31 + part) * 2 + (ACTION_SENT.equals(action) ? 0 : 1);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(c, code, i, flags);
    }

    /**
     * Статус одной части. Первая неудачная отправка — failed; все части отправлены — sent;
     * все части доставлены — delivered, после чего счётчики id удаляются.
     */
    static synchronized void onPart(Context c, String action, String id, int part, int total,
                                    boolean ok, String code) {
        if (id == null || !ID_RE.matcher(id).matches()) return;
        SharedPreferences p = sp(c);
        int expect = p.getInt("n_" + id, total);
        int subId = p.getInt("sub_" + id, -1);

        if (ACTION_SENT.equals(action)) {
            if (p.getBoolean("f_" + id, false)) return;            // уже failed
            if (!ok) {
                p.edit().putBoolean("f_" + id, true).apply();
                report(c, id, "failed", code, subId);
                return;
            }
            int s = p.getInt("s_" + id, 0) + 1;
            p.edit().putInt("s_" + id, s).apply();
            if (s >= expect) report(c, id, "sent", null, subId);   // все части отправлены
        } else if (ACTION_DELIVERED.equals(action)) {
            if (!ok || p.getBoolean("f_" + id, false)) return;
            int d = p.getInt("d_" + id, 0) + 1;
            p.edit().putInt("d_" + id, d).apply();
            if (d >= expect) {
                report(c, id, "delivered", null, subId);
                // Все части доставлены — чистим счётчики id.
                p.edit().remove("n_" + id).remove("s_" + id).remove("d_" + id)
                        .remove("f_" + id).remove("sub_" + id).apply();
            }
        }
    }

    /** Отчёт статуса задачи на сервер. Для id ответов (r_…) не шлётся. */
    static void report(Context c, String id, String status, String code, int subId) {
        if (id == null || !ID_RE.matcher(id).matches() || id.startsWith("r_")) return;
        JSONObject o = new JSONObject();
        try {
            o.put("status", status);
            if (code != null) o.put("code", code);
            if (subId >= 0) o.put("subId", subId);
            o.put("at", Tracker.iso(System.currentTimeMillis()));
        } catch (Exception ignore) {}
        Calls.post(c, "/api/app/sms/" + id + "/report", o);
    }

    /** Имя кода ошибки sent-результата для отчёта/журнала. */
    static String codeName(int resultCode) {
        switch (resultCode) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:      return "RESULT_ERROR_GENERIC_FAILURE";
            case SmsManager.RESULT_ERROR_RADIO_OFF:            return "RESULT_ERROR_RADIO_OFF";
            case SmsManager.RESULT_ERROR_NULL_PDU:             return "RESULT_ERROR_NULL_PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE:           return "RESULT_ERROR_NO_SERVICE";
            case 5: /* RESULT_ERROR_LIMIT_EXCEEDED */          return "RESULT_ERROR_LIMIT_EXCEEDED";
            case 6: /* RESULT_ERROR_FDN_CHECK_FAILURE */       return "RESULT_ERROR_FDN_CHECK_FAILURE";
            case 7: /* RESULT_ERROR_SHORT_CODE_NOT_ALLOWED */  return "RESULT_ERROR_SHORT_CODE_NOT_ALLOWED";
            case 8: /* RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED*/ return "RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED";
            default: return "code_" + resultCode;
        }
    }

    private static boolean isDone(Context c, String id) {
        return sp(c).getLong("done_" + id, 0) > 0;
    }

    /** Запомнить id как обработанный (метка времени done_<id>) и удалить метки старше DONE_KEEP_MS. */
    private static void markDone(Context c, String id) {
        SharedPreferences p = sp(c);
        SharedPreferences.Editor ed = p.edit().putLong("done_" + id, System.currentTimeMillis());
        long cutoff = System.currentTimeMillis() - DONE_KEEP_MS;
        for (Map.Entry<String, ?> en : p.getAll().entrySet())
            if (en.getKey().startsWith("done_") && en.getValue() instanceof Long && (Long) en.getValue() < cutoff)
                ed.remove(en.getKey());
        ed.apply();
    }

    private static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CH_SMS, "SMS с компьютера",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("«Отправить SMS клиентке?», когда SMS с этого телефона "
                + "просят отправить с компьютера");
        nm.createNotificationChannel(ch);
    }

    private static int notifId(String id) { return (id.hashCode() & 0x3FF) + 9100; }

    /**
     * Показать запрос «Отправить SMS: <имя>?». Задача хранится зашифрованной через Vault
     * в pend_<id>. Если уведомления запрещены — сразу failed.
     */
    private static void askConfirm(Context c, String id, String phone, String text, int sim, String name) {
        Context app = c.getApplicationContext();
        try {
            JSONObject p = new JSONObject();
            p.put("phone", phone); p.put("text", text); p.put("sim", sim);
            p.put("at", System.currentTimeMillis());
            String sealed = Vault.sealString(p.toString(), "sms:" + id);
            if (sealed == null) { report(app, id, "failed", "vault", -1); return; }
            sp(app).edit().putString("pend_" + id, sealed).apply();
        } catch (Exception e) {
            report(app, id, "failed", "vault", -1); return;
        }

        NotificationManagerCompat nmc = NotificationManagerCompat.from(app);
        if (!nmc.areNotificationsEnabled()) {
            sp(app).edit().remove("pend_" + id).apply();
            markDone(app, id);
            report(app, id, "failed", "no_notifications", -1);
            return;
        }
        channel(app);

        PendingIntent yes = actionIntent(app, ACTION_CONFIRM, id);
        PendingIntent no = actionIntent(app, ACTION_DECLINE, id);

        // На заблокированном экране — только публичная версия, без имени, номера и текста.
        boolean hasName = name != null && !name.trim().isEmpty();
        String who = hasName ? name.trim() : "клиентке";
        NotificationCompat.Builder pub = new NotificationCompat.Builder(app, CH_SMS)
                .setSmallIcon(R.drawable.kl_stat).setColor(Ui.SAGE)
                .setContentTitle("SMS клиентке ждёт подтверждения")
                .setContentText("Разблокируйте телефон, чтобы посмотреть");

        NotificationCompat.Builder b = new NotificationCompat.Builder(app, CH_SMS)
                .setSmallIcon(R.drawable.kl_stat)
                .setColor(Ui.SAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle("Отправить SMS: " + who + "?")
                .setContentText("Просят с компьютера · +7 ••• " + phone.substring(7, 9) + "-" + phone.substring(9))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(pub.build())
                .setAutoCancel(true)
                .setTimeoutAfter(PENDING_MS)            // скрыть через 10 мин
                .setDeleteIntent(no)                    // смахнул → не слать
                .addAction(new NotificationCompat.Action.Builder(0, "Отправить", yes)
                        .setAuthenticationRequired(true).build())   // «Отправить» — только после разблокировки
                .addAction(0, "Не отправлять", no);

        try {
            nmc.notify(notifId(id), b.build());
        } catch (SecurityException se) {
            sp(app).edit().remove("pend_" + id).apply();
            report(app, id, "failed", "no_notifications", -1);
        }
    }

    private static PendingIntent actionIntent(Context c, String action, String id) {
        Intent i = new Intent(c, SmsStatusReceiver.class);
        i.setAction(action);
        i.putExtra("id", id);
        i.setData(new Uri.Builder().scheme("klsms")
                .authority(ACTION_CONFIRM.equals(action) ? "yes" : "no")
                .appendPath(id).build());
        int code = id.hashCode() * 4 + (ACTION_CONFIRM.equals(action) ? 2 : 3);
        return PendingIntent.getBroadcast(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Ответ пользователя на запрос «Отправить»/«Не отправлять». */
    static synchronized void onConfirm(Context c, String id, boolean confirmed) {
        if (id == null || !ID_RE.matcher(id).matches()) return;
        Context app = c.getApplicationContext();
        String sealed = sp(app).getString("pend_" + id, null);
        sp(app).edit().remove("pend_" + id).apply();
        try { NotificationManagerCompat.from(app).cancel(notifId(id)); } catch (Exception ignore) {}
        if (sealed == null) return;   // запрос уже обработан
        String plain = Vault.openString(sealed, "sms:" + id);
        if (!confirmed || plain == null) {
            // Отклонено пользователем или не расшифровалось.
            markDone(app, id);
            report(app, id, "failed", confirmed ? "vault" : "declined", -1); return;
        }
        try {
            JSONObject p = new JSONObject(plain);
            if (System.currentTimeMillis() - p.optLong("at", 0) > PENDING_MS) {
                markDone(app, id);
                report(app, id, "failed", "expired", -1); return;
            }
            String phone = mobile(p.optString("phone", null));   // повторная проверка номера
            if (phone == null) {
                markDone(app, id);
                report(app, id, "failed", "bad_phone", -1); return;
            }
            send(app, id, phone, p.optString("text", ""), p.optInt("sim", 0), MAX_PARTS);
        } catch (Exception e) {
            markDone(app, id);
            report(app, id, "failed", "vault", -1);
        }
    }

    /** Стереть все данные модуля. */
    static void wipe(Context c) { try { sp(c).edit().clear().apply(); } catch (Exception ignore) {} }
}
