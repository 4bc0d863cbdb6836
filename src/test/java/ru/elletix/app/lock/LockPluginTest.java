/*
 * Drives the ElletixLock plugin through Host.call from app pages, after unlocking the app with a
 * preset PIN. Each reply is unwrapped with data or error from AppLockTest. Calls that open a
 * lock-screen prompt are answered by meanwhile steps, queued on the main looper before the
 * Host.call that waits for them. The test checks which origin may call, the timeout minutes,
 * screen-off, biometrics, PIN change, computer sign-in confirmation, a cancelled prompt and
 * turning the lock off.
 */
package ru.elletix.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.elletix.app.lock.AppLockTest.data;
import static ru.elletix.app.lock.AppLockTest.error;
import static ru.elletix.app.lock.AppLockTest.lockView;
import static ru.elletix.app.lock.AppLockTest.meanwhile;
import static ru.elletix.app.lock.AppLockTest.pin;
import static ru.elletix.app.lock.AppLockTest.shows;
import static ru.elletix.app.lock.AppLockTest.tap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;

/** The ElletixLock plugin as the security settings page calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LockPluginTest {
    /**
     * Two calling pages: the security page may call every method, while its /pc subpage is held to
     * status and confirm.
     */
    static final String PAGE = "/settings/security", PC = "/settings/security/pc";

    @After
    public void clear() throws Exception {
        // Statics are reset after the test too, so no PIN or lock screen is left for other tests.
        AppLockTest.reset();
    }

    @Test
    public void securityPageDrivesTheLock() throws Exception {
        AppLockTest.fresh("anna");
        AppLockTest.withPin("2580");
        MainActivity a = Host.start();
        pin(a, "2580");
        Host.await("unlocked", () -> lockView(a) == null);

        JSONObject st = data(call(a, PAGE, "status", null));
        assertTrue(st.getBoolean("enabled"));
        // A length of 4 matches the preset PIN "2580".
        assertEquals(4, st.getInt("pinLen"));
        // Only the security page may call; its /pc page only status and confirm.
        assertEquals("forbidden_origin", error(call(a, "/home", "status", null)));
        assertEquals("forbidden_origin", error(call(a, PC, "setMinutes", new JSONObject().put("minutes", 1))));

        assertEquals(1, data(call(a, PAGE, "setMinutes", new JSONObject().put("minutes", 1))).getInt("minutes"));
        // One minute is accepted, while 7 is refused with the code "bad".
        assertEquals("bad", error(call(a, PAGE, "setMinutes", new JSONObject().put("minutes", 7))));
        assertTrue(data(call(a, PAGE, "setScreenOff", new JSONObject().put("on", true))).getBoolean("screenOff"));

        // Biometrics are switched on after the system prompt passes.
        meanwhile(() -> {
            // Returning false until a biometric prompt exists makes meanwhile retry, for up to 10
            // s, while setMethod waits.
            if (ShadowBiometricPrompt.getCurrentPrompt() == null) return false;
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            return true;
        });
        assertEquals("bio", data(call(a, PAGE, "setMethod", new JSONObject().put("method", "bio"))).getString("method"));
        assertEquals("pin", data(call(a, PAGE, "setMethod", new JSONObject().put("method", "pin"))).getString("method"));

        // Changing the PIN asks for the current one first.
        meanwhile(() -> shows(a, "Введите текущий ПИН") && pin(a, "2580"),
                () -> shows(a, "Новый ПИН") && pin(a, "3691") && tap(a, "Готово"),
                () -> shows(a, "Повторите ПИН") && pin(a, "3691"));
        assertTrue(data(call(a, PAGE, "changePin", null)).getBoolean("hasPin"));
        assertTrue(Pin.check(a, "3691".toCharArray()));

        // Signing in on a computer is confirmed with the PIN; a dismissed prompt rejects.
        meanwhile(() -> shows(a, "Войти на компьютере") && pin(a, "3691"));
        assertTrue(data(call(a, PC, "confirm", null)).getBoolean("verified"));
        // Cancel dismisses the prompt, so turning the lock off fails with "cancelled" and the lock
        // stays on.
        meanwhile(() -> tap(a, "Отмена"));
        assertEquals("cancelled", error(call(a, PAGE, "setEnabled", new JSONObject().put("enabled", false))));
        meanwhile(() -> shows(a, "Выключить защиту") && pin(a, "3691"));
        JSONObject off = data(call(a, PAGE, "setEnabled", new JSONObject().put("enabled", false)));
        assertFalse(off.getBoolean("enabled"));
        assertFalse(off.getBoolean("hasPin"));
        // Turned off by her: the next refresh does not offer the PIN setup again.
        AppLock.refresh(a, false);
        Host.idle();
        assertFalse(shows(a, "Придумайте ПИН"));
    }

    static JSONObject call(MainActivity a, String page, String method, JSONObject options) throws Exception {
        // Every call goes to the ElletixLock plugin, with page as the calling origin.
        return Host.call(a, page, "ElletixLock", method, options);
    }
}
