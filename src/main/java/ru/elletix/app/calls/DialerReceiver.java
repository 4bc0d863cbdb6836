/*
 * Builds the PendingIntents for the call notification's answer, decline and hang-up buttons and,
 * on a click, forwards the action to DialerService on Calls.MAIN. Answer and decline act on the
 * ringing call, hang-up on the foreground call, and answering also brings up the call screen.
 */
package ru.elletix.app.calls;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Кнопки звонка: ответить, отклонить, положить трубку. Ответ ещё и
 * открывает наш экран звонка.
 */
public class DialerReceiver extends BroadcastReceiver {
    static final String ANSWER = "ru.elletix.app.calls.DIALER_ANSWER";
    static final String DECLINE = "ru.elletix.app.calls.DIALER_DECLINE";
    static final String HANGUP = "ru.elletix.app.calls.DIALER_HANGUP";

    /** PendingIntent кнопки: ANSWER/DECLINE — на входящий, HANGUP — на активный. */
    static PendingIntent pending(Context ctx, String action) {
        Intent in = new Intent(ctx, DialerReceiver.class).setAction(action);
        // Request codes: ANSWER 9101, DECLINE 9102, any other action 9103; FLAG_UPDATE_CURRENT
        // reuses the existing PendingIntent per code.
        int code = 9100 + (ANSWER.equals(action) ? 1 : DECLINE.equals(action) ? 2 : 3);
        return PendingIntent.getBroadcast(ctx, code, in,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Broadcasts with no action are ignored.
        if (action == null) return;
        // All call actions run on Calls.MAIN rather than in onReceive itself.
        Calls.MAIN.post(() -> {
            if (ANSWER.equals(action)) {
                DialerService.answer(DialerService.ringing());
                // Поднять наш экран звонка.
                DialerService.showUi(ctx.getApplicationContext());
            } else if (DECLINE.equals(action)) {
                DialerService.decline(DialerService.ringing());
            } else if (HANGUP.equals(action)) {
                // Unknown actions match no branch and do nothing.
                DialerService.hangup(DialerService.foreground());
            }
        });
    }
}
