/*
 * Handles a tap on the dial notification. It cancels that notification and checks that the
 * intent's nonce matches the stored one and that the device is still registered. It then either
 * calls directly or opens the dialer, and reports the outcome through Commands.picked. It always
 * finishes right away and shows no UI of its own.
 */
package ru.elletix.app.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Набор номера по тапу на уведомлении команды dial.
 */
public class DialActivity extends Activity {
    /**
     * These extra keys must match the ones used when the tap intent is built; renaming one breaks
     * the tap.
     */
    static final String EXTRA_PHONE = "kl_phone";
    static final String EXTRA_CMD = "kl_cmd";
    static final String EXTRA_OWN = "kl_own";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent it = getIntent();
        String nonce = it == null ? null : it.getStringExtra(Nav.EXTRA_NONCE);
        String phone = it == null ? null : Phones.norm(it.getStringExtra(EXTRA_PHONE));
        String id = it == null ? null : it.getStringExtra(EXTRA_CMD);
        boolean own = it != null && it.getBooleanExtra(EXTRA_OWN, false);
        // The notification is cancelled before the checks, so it goes away even when the tap is
        // rejected.
        Notify.cancel(this, Notify.ID_DIAL);
        // Набираем только при совпадении nonce и зарегистрированном устройстве.
        if (phone != null && nonce != null
            && nonce.equals(Store.nonce(this))
            && Store.registered(this)) {
            // Сразу звонить можно только владельцу, без блокировки и с CALL_PHONE;
            // иначе открываем дайлер.
            boolean canCall = own && !Commands.locked(this)
                && Calls.hasPerm(this, Manifest.permission.CALL_PHONE);
            try {
                // ACTION_DIAL needs no permission and only fills in the number, so it serves
                // non-owners, a locked screen or a missing CALL_PHONE; the SIM choice applies only
                // to a direct call.
                Intent call = new Intent(canCall ? Intent.ACTION_CALL
                        : Intent.ACTION_DIAL, Uri.parse("tel:+" + phone));
                if (canCall) Sims.apply(this, call);
                startActivity(call);
                if (id != null) Commands.picked(this, id,
                    canCall ? "dialing" : "dialer_opened", null);
            } catch (Exception e) {
                // Failing to start either activity is reported as start_failed; a wrong nonce or a
                // bad phone sends no report at all.
                if (id != null) Commands.picked(this, id, "failed", "start_failed");
            }
        }
        finish();
    }
}
