/*
 * The call screening service that lets the app hold the system's call screening role, which
 * CallsPlugin asks for. Telecom hands it every incoming call (and outgoing ones from Android 10)
 * before the phone rings, with the number even where TelephonyManager no longer gives one. The
 * number goes to Tracker.onScreen, which looks up the client and shows the caller card, and the
 * call is always let through unchanged: nothing is blocked, silenced or rejected.
 */
package ru.elletix.app.calls;

import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;

/** Экранирование звонков: номер — в Tracker, звонок пропускаем как есть. */
public class ScreeningService extends CallScreeningService {

    @Override public void onScreenCall(Call.Details d) {
        try {
            Uri h = d.getHandle();
            boolean incoming = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || d.getCallDirection() != Call.Details.DIRECTION_OUTGOING;
            Tracker.onScreen(getApplicationContext(), h != null ? h.getSchemeSpecificPart() : null, incoming);
        } catch (Throwable ignored) {
            // ошибка ленты не должна задержать звонок
        }
        respondToCall(d, new CallResponse.Builder().build());
    }
}
