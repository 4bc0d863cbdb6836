package ru.elletix.app.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elletix.app.lock.AppLockTest.data;
import static ru.elletix.app.lock.AppLockTest.meanwhile;
import static ru.elletix.app.lock.AppLockTest.pin;
import static ru.elletix.app.lock.AppLockTest.shows;
import static ru.elletix.app.lock.AppLockTest.tap;
import static ru.elletix.app.lock.AppLockTest.url;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.LockSite;

/** After the PIN is set, the security question form is offered, and the page reports it saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PinQuestionTest {

    @After
    public void clear() throws Exception {
        AppLockTest.reset();
    }

    @Test
    public void questionFormFollowsThePin() throws Exception {
        AppLockTest.fresh("anna");
        Context app = RuntimeEnvironment.getApplication();
        // The first-login offer was put off earlier; now the lock is turned on from the security page.
        LockStore.put(app, "askedKeys", LockSite.userKey("anna"));
        MainActivity a = Host.start();
        meanwhile(() -> shows(a, "Придумайте ПИН") && pin(a, "2580") && tap(a, "Готово"),
                () -> shows(a, "Повторите ПИН") && pin(a, "2580"),
                () -> tap(a, "Позже"));
        JSONObject on = data(Host.call(a, "/settings/security", "ElletixLock", "setEnabled",
                new JSONObject().put("enabled", true)));
        assertTrue(on.getBoolean("enabled"));
        Host.await("question form", () -> url(a).endsWith(PinQuestion.AFTER_PIN));

        // The form's page says the question is saved: it is marked for this user, then home opens.
        WebView wv = a.getBridge().getWebView();
        PinQuestion.Bridge page = (PinQuestion.Bridge) shadowOf(wv).getJavascriptInterface("ElletixLock");
        page.questionDone();
        Host.idle();
        assertTrue(PinQuestion.personalDone(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        Host.await("home", () -> url(a).endsWith("/home"));

        // Another page can't mark it.
        LockStore.put(app, "qDoneKeys", "");
        page.questionDone();
        Host.idle();
        assertFalse(PinQuestion.personalDone(app));
    }
}
