/*
 * Robolectric tests of the lock screen's forgotten-PIN paths against the LockSite stub: the
 * security question, the owner's approval, a code sent to a bot, the errors AppLock.recoverStart
 * and AppLock.recoverVerify return, and signing out when nothing else is left. Each scenario seeds
 * a user with AppLockTest.fresh and stores a PIN with withPin, starts MainActivity through
 * Host.start, then taps labels and waits for texts with Host.await. The helpers answer and newPin
 * drive the lock view's text field and keypad, and the @After hook hands cleanup to
 * AppLockTest.reset.
 */
package ru.elletix.app.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elletix.app.lock.AppLockTest.lockView;
import static ru.elletix.app.lock.AppLockTest.pin;
import static ru.elletix.app.lock.AppLockTest.shows;
import static ru.elletix.app.lock.AppLockTest.tap;
import static ru.elletix.app.lock.AppLockTest.url;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.LockSite;

/** Getting back in when the PIN is forgotten, and the recovery errors the screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RecoveryTest {

    /**
     * Runs after each test because both tests store a PIN and start an activity, and the next test
     * must begin without them.
     */
    @After
    public void clear() throws Exception {
        AppLockTest.reset();
    }

    @Test
    public void questionThenOwnerApprovalThenCodeByBot() throws Exception {
        // vera gets a profile and a security question whose stored answer is «Бобик»; withPin
        // returns the Context that Pin.check uses below.
        AppLockTest.fresh("vera");
        LockSite.profile("vera", "Вера", "В", "мастер", "Салон на Мира");
        LockSite.question("vera", "Кличка первой собаки", "Бобик");
        Context app = AppLockTest.withPin("2580");
        MainActivity a = Host.start();

        // A wrong answer counts down; then the owner is asked and approves.
        tap(a, "Забыли ПИН?");
        Host.await("question", () -> shows(a, "Кличка первой собаки?"));
        // «Шарик» is wrong, so after this first miss the screen reports two attempts left before a
        // one-minute pause.
        answer(a, "Шарик");
        Host.await("wrong answer", () -> shows(a, "Не подходит. Ещё 2 попытки, потом пауза 1 минута"));
        tap(a, "Не помню ответ — попросить владелицу");
        Host.await("asked", () -> shows(a, "Ждём ответа владелицы"));
        // Approves the only ask vera has made, from the site's side, which is why index 0 is used.
        LockSite.approve(LockSite.asks("vera").get(0), true);
        // Moves the main looper's clock four seconds ahead so delayed work posted by the waiting
        // screen falls due before the check for «Новый ПИН».
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.await("approved", () -> shows(a, "Новый ПИН"));
        newPin(a, "3691");
        Host.await("unlocked", () -> lockView(a) == null);
        // The new PIN 3691 must now pass, which shows it replaced 2580.
        assertTrue(Pin.check(app, "3691".toCharArray()));
        // Setting the PIN consumes the approval: the ask's status changes to "used".
        assertEquals("used", LockSite.askStatus(LockSite.asks("vera").get(0)));

        // The owner herself gets a code in the bot instead.
        AppLockTest.fresh("olga");
        LockSite.owner("olga", true);
        LockSite.profile("olga", "Ольга", "О", "владелица", "Салон на Мира");
        LockSite.contacts("olga", "@salon_bot", null);
        AppLockTest.withPin("2580");
        MainActivity b = Host.start();
        Host.await("identity", () -> shows(b, "Ольга"));
        tap(b, "Забыли ПИН?");
        Host.await("channels", () -> shows(b, "Код в @salon_bot"));
        tap(b, "Код в @salon_bot");
        Host.await("code sent", () -> shows(b, "Отправили в @salon_bot"));
        // Types the code the stub site recorded as sent to olga.
        pin(b, LockSite.sentCode("olga"));
        Host.await("code ok", () -> shows(b, "Новый ПИН"));
        newPin(b, "3691");
        Host.await("unlocked", () -> lockView(b) == null);
    }

    @Test
    public void recoveryErrorsAndLogout() throws Exception {
        AppLockTest.fresh("vera");
        Context app = AppLockTest.withPin("2580");
        LockSite.contacts("vera", "@salon_bot", null);
        // vera has a bot but no email, so starting by email returns the error text as element 0
        // and null as element 1.
        assertArrayEquals(new String[] {"Почта не указана в аккаунте.", null}, AppLock.recoverStart(app, "email"));
        // Verifying before any code is sent is reported as an expired code.
        assertEquals("Код устарел — отправьте новый.", AppLock.recoverVerify(app, "000000"));
        // A null error means the bot code went out; asking again right away is refused.
        assertNull(AppLock.recoverStart(app, "bot")[0]);
        assertEquals("Код уже отправлен — подождите несколько минут.", AppLock.recoverStart(app, "bot")[0]);
        String code = LockSite.sentCode("vera");
        // Picks a code guaranteed to differ from the sent one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        // Five wrong entries each give «Неверный код»; the sixth is refused even with the right
        // code, so the limit is five attempts per code.
        for (int i = 0; i < 5; i++) assertEquals("Неверный код — проверьте сообщение.", AppLock.recoverVerify(app, wrong));
        assertEquals("Слишком много попыток — отправьте новый код.", AppLock.recoverVerify(app, code));

        // With the question off and no owner to ask, the lock screen signs out instead.
        LockSite.questionOn("vera", false);
        MainActivity a = Host.start();
        tap(a, "Забыли ПИН?");
        Host.await("owner screen", () -> shows(a, "Контрольный вопрос в точке выключен"));
        tap(a, "Попросить владелицу");
        Host.await("no place", () -> shows(a, "Вы не в команде точки"));
        tap(a, "Выйти и войти заново по паролю");
        Host.await("signed out", () -> lockView(a) == null && url(a).endsWith("/login"));
        // Signing out drops the stored PIN and leaves LockApi.hasSession at Boolean.FALSE.
        assertFalse(Pin.has(app));
        assertEquals(Boolean.FALSE, LockApi.hasSession());
    }

    /**
     * Fills the first EditText found in the lock view and submits it with «Проверить».
     */
    private static void answer(MainActivity a, String text) {
        ((EditText) AppLockTest.find(lockView(a), v -> v instanceof EditText)).setText(text);
        tap(a, "Проверить");
    }

    /**
     * Enters the PIN, confirms with «Готово», waits for the repeat prompt and enters it again; the
     * second entry needs no tap, as callers then wait for the lock view to close.
     */
    private static void newPin(MainActivity a, String p) {
        pin(a, p);
        tap(a, "Готово");
        Host.await("repeat", () -> shows(a, "Повторите ПИН"));
        pin(a, p);
    }
}
