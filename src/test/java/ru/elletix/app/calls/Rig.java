package ru.elletix.app.calls;

import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.CookieManager;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.security.Security;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;
import ru.elletix.stub.Keystore;
import ru.elletix.stub.Site;

/**
 * Test rig of the calls tests. fresh() gives the app the phone's Keystore (the in-memory stand-in:
 * Robolectric has none, and Vault seals Store's token with it) and WorkManager's test instance;
 * register() signs a user in and registers this phone.
 */
final class Rig {
    private Rig() {}

    static Context fresh() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Keystore());
        // A new process has no java.net cookie handler until Capacitor's cookie plugin loads; one left
        // by an earlier test's MainActivity would add that test's cookies to every request.
        CookieHandler.setDefault(null);
        Context c = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(c,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        NumbersDb.forget();
        return c;
    }

    /** A fresh phone registered by anna, with the client Алла Вишня (79123456780) on the site. */
    static Context annasPhone() {
        Host.site();
        CallsSite.client("79123456780", "Алла Вишня");
        Context c = fresh();
        register(c, "anna");
        return c;
    }

    /** Signs user in (slot_session cookie) and registers this phone; gives the device token. */
    static String register(Context c, String user) {
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=" + Site.get().login(user));
        assertNull(Calls.register(c, null));
        String token = CallsSite.token(user);
        // register ends with the SMS capability report, sent in the background: wait for it
        Host.await("capability report", () -> CallsSite.smsStatus(token) != null);
        return token;
    }
}
