/*
 * Executes a command message from the server. sync and wipe go to Calls and sms goes to SmsSender;
 * dial runs a chain of checks that picks a call through our own dialer, a direct ACTION_CALL, or a
 * notification the user taps. Each dial outcome, and the sync acknowledgement, is reported through
 * picked, which queues a POST to commands/<id>/picked via Calls.post. DialActivity reuses locked
 * and picked to repeat the same checks and reports after a tap.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

// Команды с сервера: sync, wipe, sms, dial.
final class Commands {
    private Commands() {}

    static void handle(Context c, JSONObject msg) {
        if (msg == null) return;
        // id едет в URL (picked) — допускаем только безопасные символы.
        String id = msg.optString("id", "");
        // An invalid id becomes null: a sync still runs but sends no report, and a dial is dropped
        // entirely.
        if (!id.matches("^[A-Za-z0-9_\\-]{1,64}$")) id = null;
        // A message without a type is treated as dial.
        String type = msg.optString("type", "dial");

        if ("sync".equals(type)) {
            boolean full = msg.optBoolean("full", false);
            Calls.syncAsync(c, full);
            // done means only that the sync was queued on IO, not that it finished.
            if (id != null) picked(c, id, "done", null);
            return;
        }

        if ("wipe".equals(type)) {
            // A wipe sends no acknowledgement, because the token is gone once it completes.
            Calls.wipeAll(c, "server", false);
            return;
        }

        if ("sms".equals(type)) {
            SmsSender.handle(c, msg);
            return;
        }

        // Unknown types and a dial without a valid id end here silently.
        if (!"dial".equals(type) || id == null) return;
        String phone = Phones.norm(msg.optString("phone", null));
        if (phone == null) {
            picked(c, id, "failed", "bad_phone");
            return;
        }
        if (!Store.enabled(c)) {
            picked(c, id, "failed", "disabled");
            return;
        }

        // Уже идёт звонок — команду не исполняем.
        if (Calls.hasPerm(c, Manifest.permission.READ_PHONE_STATE)) {
            // The busy test runs only with READ_PHONE_STATE; without the permission, or on a
            // SecurityException, it is skipped and dialing goes on.
            try {
                TelephonyManager tm =
                    (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    picked(c, id, "failed", "busy");
                    return;
                }
            } catch (SecurityException ignored) {}
        }

        String label = msg.isNull("name") ? null : msg.optString("name", null);
        boolean own = msg.optBoolean("own", false);
        boolean locked = locked(c);
        boolean canCall = Calls.hasPerm(c, Manifest.permission.CALL_PHONE);
        // The app counts as reachable when its page is open or Overlay.can allows it; a direct
        // ACTION_CALL is tried only then.
        boolean visible = Calls.appVisible || Overlay.can(c);
        // Наш дайлер — звоним через него с рабочей SIM.
        if (own && !locked && canCall && Dialer.ours(c)) {
            // If Dialer.place fails, the outcome is still reported as dialer_opened and no
            // notification is shown.
            if (Dialer.place(c, "+" + phone, Dialer.workSim(c))) {
                picked(c, id, "dialing", null);
                return;
            }
            picked(c, id, "dialer_opened", null);
            return;
        }
        if (own && !locked && canCall && visible) {
            // An exception while starting the call is swallowed, and control falls through to the
            // notification path.
            try {
                Intent dial = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + phone))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Sims.apply(c, dial);
                c.startActivity(dial);
                picked(c, id, "dialing", null);
                return;
            } catch (Exception ignored) {}
        }
        // Иначе — уведомление, набор по тапу.
        Notify.dial(c, id, phone, label, own);
        // Reasons are checked in order: not_owner, then locked, then no_call_permission. If all
        // pass, the direct call was skipped for lack of visibility or failed, and the reason stays
        // null.
        String reason = null;
        if (!own) reason = "not_owner";
        else if (locked) reason = "locked";
        else if (!canCall) reason = "no_call_permission";
        picked(c, id, "tap", reason);
    }

    /**
     * Also used by DialActivity; a failed check counts as locked, so both callers fall back to a
     * tap or the dialer.
     */
    static boolean locked(Context c) {
        try {
            KeyguardManager km =
                (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Exception e) {
            return true; // не смогли проверить — считаем заблокированным
        }
    }

    // Отчёт серверу об исходе команды, через очередь отправки.
    static void picked(Context c, String id, String status, String reason) {
        // The id is checked again because DialActivity passes the command id straight from its
        // intent extras.
        if (id == null || !id.matches("^[A-Za-z0-9_\\-]{1,64}$")) return;
        JSONObject body = new JSONObject();
        try {
            body.put("status", status);
            if (reason != null) body.put("reason", reason);
            body.put("at", Tracker.iso(System.currentTimeMillis()));
        } catch (Exception ignored) {}
        // Going through Calls.post, the report is stored in Outbox before sending and retried
        // through FlushWorker if sending fails.
        Calls.post(c, "commands/" + id + "/picked", body);
    }
}
