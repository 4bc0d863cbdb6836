package ru.elletix.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.LockSite;
import ru.elletix.stub.Site;

/** The PIN lock as MainActivity's lifecycle drives it, and the wrong-PIN rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AppLockTest {

    @Test
    public void setUpThenLockAfterTimeoutPausesAndUnlocks() throws Exception {
        fresh("anna");
        MainActivity a = Host.start();
        // The first sign-in offers the lock; a weak PIN is refused, then the PIN is set twice.
        Host.await("setup offered", () -> shows(a, "Придумайте ПИН"));
        pin(a, "1234");
        tap(a, "Готово");
        assertTrue(shows(a, "Слишком простой"));
        pin(a, "2580");
        tap(a, "Готово");
        assertTrue(shows(a, "Повторите ПИН"));
        pin(a, "2580");
        Host.await("biometrics offered", () -> shows(a, "Включить вход по отпечатку?"));
        tap(a, "Позже");
        Host.await("lock on and reported", () -> lockView(a) == null
                && LockSite.report("anna") != null && LockSite.report("anna").optBoolean("enabled"));

        // Five minutes in the background lock the app again; back leaves it locked, in the background.
        Instrumentation life = InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(a);
        life.callActivityOnStop(a);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        life.callActivityOnRestart(a);
        life.callActivityOnStart(a);
        life.callActivityOnResume(a);
        Host.idle();
        assertTrue(shows(a, "приложение было свёрнуто 5 мин"));
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertNotNull(lockView(a));

        // Four wrong PINs are free, the fifth pauses the keypad for 30 s and is reported.
        for (int i = 1; i <= 5; i++) {
            int n = i;
            pin(a, "1111");
            Host.await("wrong PIN " + n, () -> AppLock.fails(a) == n);
        }
        assertTrue(shows(a, "0:30"));
        Host.await("pause reported", () -> !LockSite.blocked("anna").isEmpty());
        assertEquals("pause", LockSite.blocked("anna").get(0).getString("stage"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shows(a, "Введите ПИН"));
        pin(a, "2580");
        Host.await("unlocked", () -> lockView(a) == null);
        assertEquals(0, AppLock.fails(a));
    }

    @Test
    public void pausesGrowUntilTheTwentiethWrongPinWipes() throws Exception {
        fresh("anna");
        Context app = withPin("2580");
        for (int n = 1; n <= 5; n++) AppLock.registerFail(app);
        assertTrue(LockStore.flag(app, "pendingBlocked"));
        // A pause running out does not reset the count: the next wrong PIN pauses longer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        assertEquals(0, AppLock.blockRemaining(app));
        assertEquals(60_000, AppLock.registerFail(app));
        for (int n = 7; n <= 19; n++) AppLock.registerFail(app);
        assertEquals(AppLock.BLOCK_MS, AppLock.blockRemaining(app));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));

        // A cold start shows the keypad again; the 20th wrong PIN wipes the app and signs out.
        MainActivity a = Host.start();
        assertTrue(shows(a, "Введите ПИН"));
        pin(a, "1111");
        Host.await("wiped", () -> !Pin.has(app) && lockView(a) == null && url(a).endsWith("/login"));
        assertEquals(Boolean.FALSE, LockApi.hasSession());
        Host.await("wipe reported", () -> LockSite.blocked("anna").stream()
                .anyMatch(j -> "wiped".equals(j.optString("stage"))));
    }

    // ---- shared by the lock tests ------------------------------------------------------------

    /**
     * A new process (Robolectric keeps statics between tests): the lock's statics as at process start,
     * the site reset, and the WebView holding a session of user.
     */
    static Site fresh(String user) throws Exception {
        reset();
        // Capacitor's cookie handler from an earlier test's bridge would send that test's cookies.
        CookieHandler.setDefault(null);
        Site s = Host.site();
        // A persistent cookie, as the site sets it: Capacitor drops session-only cookies at start.
        CookieManager.getInstance().setCookie(Site.ORIGIN,
                "slot_session=" + s.login(user) + "; Expires=Thu, 31 Dec 2099 23:59:59 GMT");
        return s;
    }

    /** Also after each lock test, so that no PIN or lock screen is left to other tests. */
    @After
    public void clear() throws Exception {
        reset();
    }

    static void reset() throws Exception {
        Object[] init = {"locked", true, "bgAt", 0L, "view", null, "pendingPath", null, "lastRefresh", 0L,
                "lastCookieSig", null, "receiverOn", false};
        for (int i = 0; i < init.length; i += 2) set(AppLock.class, (String) init[i], init[i + 1]);
        set(LockStore.class, "cache", null);
    }

    /** A PIN and the lock on, as an earlier run left them. */
    static Context withPin(String pin) {
        Context app = RuntimeEnvironment.getApplication();
        Pin.set(app, pin.toCharArray());
        LockStore.put(app, "enabled", true);
        return app;
    }

    private static void set(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static LockView lockView(Activity a) {
        return (LockView) find(a.findViewById(android.R.id.content), v -> v instanceof LockView);
    }

    static String url(MainActivity a) {
        return String.valueOf(a.getBridge().getWebView().getUrl());
    }

    /** The first visible view under v that p accepts. */
    static View find(View v, Predicate<View> p) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private static String text(View v) {
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    static boolean shows(Activity a, String s) {
        return find(lockView(a), v -> text(v).contains(s)) != null;
    }

    /** Taps the key (by its description), button or link (by the start of its text) on the lock screen. */
    static boolean tap(Activity a, String s) {
        View v = find(lockView(a), x -> s.equals(String.valueOf(x.getContentDescription())) || text(x).startsWith(s));
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        return v != null && v.performClick();
    }

    static boolean pin(Activity a, String digits) {
        for (char d : digits.toCharArray()) if (!tap(a, String.valueOf(d))) return false;
        return true;
    }

    /** Works the screen while Host.call waits: each step is retried on the main looper until it is done (10 s). */
    static void meanwhile(BooleanSupplier... steps) {
        Handler h = new Handler(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        int[] i = {0};
        h.post(new Runnable() {
            @Override
            public void run() {
                while (i[0] < steps.length && steps[i[0]].getAsBoolean()) i[0]++;
                if (i[0] < steps.length && System.currentTimeMillis() < end) h.post(this);
            }
        });
    }

    static JSONObject data(JSONObject res) throws Exception {
        assertTrue(res.toString(), res.getBoolean("success"));
        return res.getJSONObject("data");
    }

    static String error(JSONObject res) throws Exception {
        assertFalse(res.toString(), res.getBoolean("success"));
        return res.getJSONObject("error").getString("code");
    }
}
