/*
 * Stand-in of the phone's telephony SMS service ("isms"), which SmsManager asks before it splits a
 * text and which Robolectric, the app's host here, lacks. install() registers one that answers every
 * question with the plain default (subscription 0, no IMS), so SmsManager works and
 * ShadowSmsManager records what the app sends.
 */
package ru.elletix.stub;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

public final class SmsServiceStand {
    private SmsServiceStand() {}

    public static void install() {
        Binder binder = new Binder();
        Object sms = Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
                (p, m, a) -> m.getReturnType() == IBinder.class ? binder
                        : m.getReturnType() == boolean.class ? Boolean.FALSE
                        : m.getReturnType() == int.class ? Integer.valueOf(0)
                        : m.getReturnType() == String.class ? "3gpp" : null);
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) sms);
    }
}
