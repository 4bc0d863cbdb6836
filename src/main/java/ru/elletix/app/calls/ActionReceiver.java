/*
 * Handles taps on notification action buttons for a call. pending() builds the broadcast carrying
 * the call's local id, an extra value and an event id, and onReceive dispatches on the action:
 * SPAM treats the extra as a phone number, while QUESTION treats it as a notification id.
 */
package ru.elletix.app.calls;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    static final String SPAM = "ru.elletix.app.calls.SPAM";
    static final String QUESTION = "ru.elletix.app.calls.QUESTION";

    /**
     * The request code is what keeps two pending intents with the same action apart.
     * FLAG_UPDATE_CURRENT makes a later call with the same code and action replace the extras of
     * an earlier one.
     */
    static PendingIntent pending(Context c, int code, String action,
                                 String uuid, String extra, String eventId) {
        Intent i = new Intent(c, ActionReceiver.class);
        i.setAction(action);
        i.putExtra("localId", uuid);
        i.putExtra("extra", extra);
        i.putExtra("eventId", eventId);
        return PendingIntent.getBroadcast(c, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onReceive(Context c, Intent i) {
        // Broadcasts are dropped until Store reports the device as registered. Both branches also
        // require a local id.
        if (i == null || i.getAction() == null || !Store.registered(c)) return;
        String uuid = i.getStringExtra("localId");
        String extra = i.getStringExtra("extra");
        String eventId = i.getStringExtra("eventId");
        if (uuid == null) return;
        if (SPAM.equals(i.getAction())) {
            // A number that Phones.norm cannot normalise skips the spam mark, but the incoming
            // notification is still cancelled.
            String p = Phones.norm(extra);
            if (p != null) Overlay.markSpam(c, p, uuid);
            Notify.cancelIncoming(c);
        } else if (QUESTION.equals(i.getAction())) {
            Calls.post(c, "outcome", Tracker.outcomeBody(eventId, uuid, "question", false));
            // A non-numeric extra is ignored, so the outcome is still posted even when the
            // notification is left in place.
            if (extra != null) try { Notify.cancel(c, Integer.parseInt(extra)); } catch (NumberFormatException ignored) {}
        }
    }
}
