/*
 * Handles broadcasts from SMS sending. Confirm or decline taps are handed to SmsSender.onConfirm
 * on the Calls.IO executor. Sent and delivered reports for each message part are turned into a
 * success flag and passed to SmsSender.onPart. The "id" extra ties every broadcast to its message
 * in SmsSender.
 */
package ru.elletix.app.calls;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Приёмник статусов и кнопок отправки SMS:
 *   • SMS_SENT / SMS_DELIVERED — статусы отправки по частям;
 *   • SMS_CONFIRM / SMS_DECLINE — ответ пользователя на подтверждение.
 *
 * Обработка подтверждения идёт в фоне (Calls.IO) через goAsync().
 */
public class SmsStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        final String action = intent.getAction();
        String id = intent.getStringExtra("id");

        if (SmsSender.ACTION_CONFIRM.equals(action) || SmsSender.ACTION_DECLINE.equals(action)) {
            if (!Store.registered(ctx)) return;               // не зарегистрированы — игнорируем
            // The application context is captured because the work runs after onReceive has
            // returned.
            final Context app = ctx.getApplicationContext();
            final boolean confirm = SmsSender.ACTION_CONFIRM.equals(action);
            // goAsync keeps the broadcast alive after onReceive returns. finish() sits in finally
            // so the broadcast is released even if onConfirm throws.
            final PendingResult pr = goAsync();
            Calls.IO.execute(() -> {
                try { SmsSender.onConfirm(app, id, confirm); }
                finally { pr.finish(); }
            });
            return;
        }

        int part = intent.getIntExtra("part", 0);
        // Defaults of part 0 and total 1 treat an intent without these extras as a single-part
        // message.
        int parts = intent.getIntExtra("total", 1);
        // The result code is the one set for the pending intent when the part was handled;
        // RESULT_OK means that part succeeded.
        int code = getResultCode();
        if (SmsSender.ACTION_SENT.equals(action)) {
            boolean ok = code == Activity.RESULT_OK;
            SmsSender.onPart(ctx, action, id, part, parts, ok, ok ? null : SmsSender.codeName(code));
        } else if (SmsSender.ACTION_DELIVERED.equals(action)) {
            // A part counts as delivered only with a success code and an accepted status from
            // delivered().
            boolean ok = code == Activity.RESULT_OK && delivered(intent);
            SmsSender.onPart(ctx, action, id, part, parts, ok, null);
        }
    }

    /** Доставка есть, если статус попал в диапазон успеха (0..31); без pdu или при ошибке — считаем успехом. */
    private static boolean delivered(Intent intent) {
        try {
            byte[] pdu = intent.getByteArrayExtra("pdu");
            // So only a report that parses and carries a status outside 0..31 marks a part as
            // undelivered.
            if (pdu == null) return true;
            String fmt = intent.getStringExtra("format");
            // Uses the format extra when present, otherwise the parser that takes no format.
            SmsMessage m = fmt != null ? SmsMessage.createFromPdu(pdu, fmt) : SmsMessage.createFromPdu(pdu);
            if (m == null) return true;
            int st = m.getStatus();
            return st >= 0 && st < 32;
        } catch (Exception e) {
            return true;
        }
    }
}
