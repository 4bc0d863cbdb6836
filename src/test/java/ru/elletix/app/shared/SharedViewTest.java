/*
 * Robolectric tests of the shared-device screens MainActivity shows: picking a member and logging
 * in by PIN, returning to the picker when idle, reacting to server verdicts, enrolling by QR or
 * bot code, lifting a pause with the owner's code, a forgotten PIN and a PIN the server demands.
 * The static helpers are used by DeviceTest too. reset waits for SharedMode.IO to go idle and then
 * clears device state, and picker builds on it a shared phone where only Анна has a local PIN.
 * find, showing and field search the view tree under android.R.id.content depth-first, while await
 * and ticks run the main looper against a ten-second real-time limit. type waits for the keypad to
 * leave its busy state before tapping digits.
 */
package ru.elletix.app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.DeviceSite;
import ru.elletix.stub.Site;

/** The shared-device screens on MainActivity: picker and PIN, enroll, pauses and new PINs. */
@RunWith(RobolectricTestRunner.class)
public class SharedViewTest {
    /**
     * Set by reset and read by DeviceTest; null until reset runs.
     */
    static Site site;
    static Context app;

    /** Forgets what earlier tests left in the process: device state, session, overlay, root verdict. */
    public static void reset() {
        // Waits for IO first, so a request started by the previous test cannot land after the
        // state below is cleared.
        requestsDone("the last test's requests are done");
        site = Host.site();
        app = RuntimeEnvironment.getApplication();
        SharedMode.hideNow(null);
        SharedMode.onWiped(null);
        SharedMode.setRootBlocked(false);
        ReflectionHelpers.setStaticField(Protect.class, "rootedCache", null);
        DevStore.clear(app);
        DeviceKey.destroy(app);
    }

    /** Waits until SharedMode's IO threads hold no request. */
    static void requestsDone(String what) {
        // Assumes SharedMode.IO is a ThreadPoolExecutor; it counts as idle only when no task runs
        // and none is queued.
        ThreadPoolExecutor io = (ThreadPoolExecutor) SharedMode.IO;
        Host.await(what, () -> io.getActiveCount() == 0 && io.getQueue().isEmpty());
    }

    /** A shared phone of «Салон на Мира»: Анна has PIN 3917 here, Ольга has not added herself yet. */
    public static MainActivity picker() throws Exception {
        reset();
        // reset destroyed the old key, so this gives the key the stub site registers for this
        // test.
        String k = DeviceKey.get(app);
        DeviceSite.makeShared(k, "Салон на Мира");
        DeviceSite.addMember(k, "m_anna", "Анна Петрова", "anna@mail.example");
        DeviceSite.addMember(k, "m_olga", "Ольга Ким", "+79123456780");
        // Marks the phone as shared locally, so the picker appears when the activity starts.
        DevStore.putAll(app, "shared", true);
        // Only Анна gets a local PIN and sealed token; tapping Ольга therefore leads to enrolling.
        SharedMode.saveMember(app, "m_anna", null, "3917".toCharArray(),
                Seal.unb64url(DeviceSite.issueToken(k, "m_anna")), false);
        MainActivity a = Host.start();
        // Ольга has no local record, so her tile showing means the roster has arrived from the
        // site.
        Host.await("the roster", () -> find(a, "Ольга Ким") != null);
        return a;
    }

    static View root(MainActivity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * Depth-first, pre-order: the view itself is tested first, then each child subtree in order;
     * the first match wins and null means none matched.
     */
    static View first(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = first(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** The button, key or tile labelled s. */
    static View find(MainActivity a, String s) {
        // Because && binds tighter than ||, the view must be clickable and then either have a
        // description starting with s or be a TextView whose text equals s exactly.
        return first(root(a), v -> v.isClickable() && (v.getContentDescription() != null
                && v.getContentDescription().toString().startsWith(s)
                || v instanceof TextView && s.contentEquals(((TextView) v).getText())));
    }

    static boolean showing(MainActivity a, String s) {
        // Only views on screen count, and a substring is enough, so texts that continue past s
        // still match.
        return first(root(a), v -> v.isShown() && v instanceof TextView
                && ((TextView) v).getText().toString().contains(s)) != null;
    }

    static EditText field(MainActivity a) {
        return (EditText) first(root(a), v -> v instanceof EditText);
    }

    public static void await(MainActivity a, String s) {
        // sec 0 runs the tasks already due without moving the clock.
        ticks("shows " + s, 0, () -> showing(a, s));
    }

    /** Runs the main looper, letting the clock go sec seconds a round (so polls fall due), until cond holds. */
    static void ticks(String what, int sec, BooleanSupplier cond) {
        // The limit is real time: each round advances the looper by sec, then sleeps 20 ms so IO
        // threads can deliver; the final assertTrue reports what in the failure.
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(what, cond.getAsBoolean());
    }

    static void tap(MainActivity a, String s) {
        // Fails with "no " plus the label when nothing matches, then clicks and idles the host.
        View v = find(a, s);
        assertNotNull("no " + s, v);
        v.performClick();
        Host.idle();
    }

    /** Types on the keypad once the screen takes keys again (no request in flight). */
    static void type(MainActivity a, String digits) {
        // Reads SharedMode's private static view and its busy flag by reflection; typing starts
        // only when a view exists and busy is false.
        Host.await("the keypad is free", () -> {
            Object v = ReflectionHelpers.getStaticField(SharedMode.class, "view");
            return v != null && !(Boolean) ReflectionHelpers.getField(v, "busy");
        });
        // Each digit is its own key, found by its label.
        for (char c : digits.toCharArray()) tap(a, String.valueOf(c));
    }

    /** Picks Анна (going back to the picker first) and types the PIN. */
    public static void login(MainActivity a, String pin) {
        // When Анна's tile is not on screen, for example on another member's PIN screen, «Другой
        // сотрудник» returns to the picker first.
        if (find(a, "Анна Петрова") == null) tap(a, "Другой сотрудник");
        tap(a, "Анна Петрова");
        type(a, pin);
    }

    static void loggedIn() {
        Host.await("logged in", () -> !SharedMode.showing());
    }

    /** Sets a new PIN on the new-PIN screen and waits for the session. */
    static void newPin(MainActivity a, String pin) {
        type(a, pin);
        await(a, "Повторите ПИН");
        type(a, pin);
        loggedIn();
    }

    static String session() {
        String ck = CookieManager.getInstance().getCookie(Site.ORIGIN);
        // Returns the whole cookie string only when slot_session has a non-empty value, otherwise
        // null.
        return ck != null && ck.matches(".*slot_session=[^;]+.*") ? ck : null;
    }

    static long requests(String method, String path) {
        // Locks the stub site's request log while counting, since IO threads may append to it;
        // paths are relative to /api/app/device.
        synchronized (site.log) {
            return site.log.stream().filter(r -> r.method.equals(method) && r.path.equals("/api/app/device" + path)).count();
        }
    }

    @Test
    public void picksAMemberLogsInByPinAndReturnsToThePickerWhenIdle() throws Exception {
        MainActivity a = picker();
        // 1111 is wrong: the screen says so and the site gets exactly one fail report; the PIN
        // screen stays open, so 3917 is typed without picking again.
        login(a, "1111");
        await(a, "Неверный ПИН");
        Host.await("the fail is reported", () -> requests("POST", "/shared/fail") == 1);
        type(a, "3917");
        loggedIn();
        assertNotNull(session());
        assertEquals("Анна Петрова", SharedMode.currentName());
        assertEquals(Site.ORIGIN + "/home", a.getBridge().getWebView().getUrl());

        // Eleven idle minutes exceed the ten-minute return time, so the screen goes back to the
        // picker, drops the session and reports one leave.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));   // no touches
        await(a, "Кто работает?");
        assertEquals(null, SharedMode.currentName());
        assertEquals(null, session());
        Host.await("leave is reported", () -> requests("POST", "/shared/leave") == 1);
    }

    @Test
    public void actsOnTheSessionVerdicts() throws Exception {
        MainActivity a = picker();
        DeviceSite.Member anna = DeviceSite.device(DeviceKey.get(app)).members.get("m_anna");
        // A pausedUntil a minute ahead makes the site answer 423 without a code, which sets a
        // local pause.
        anna.pausedUntil = System.currentTimeMillis() + 60_000;          // 423 paused
        login(a, "3917");
        await(a, "Подождите");
        assertTrue(SharedMode.pauseLeft(app, "m_anna") > 0);

        anna.pausedUntil = 0;
        anna.selfOnly = true;                                            // 423 self_only
        // Fails and pauses from the previous step are cleared, so the next login reaches the site.
        SharedMode.resetFails(app, "m_anna");
        login(a, "3917");
        await(a, "Подтвердите, что это вы");
        assertTrue(SharedMode.selfOnly(app, "m_anna"));

        anna.selfOnly = false;
        SharedMode.resetFails(app, "m_anna");
        // Removing Анна makes the site answer 404, after which her tile disappears from the
        // picker.
        DeviceSite.device(DeviceKey.get(app)).members.remove("m_anna");  // 404
        login(a, "3917");
        await(a, "Вас нет среди сотрудников этого телефона");
        Host.await("Анна is gone", () -> find(a, "Анна Петрова") == null);
    }

    @Test
    public void enrollsByScanningTheQr() throws Exception {
        MainActivity a = picker();
        tap(a, "Ольга Ким");
        await(a, "Добавьте себя на этом телефоне");
        Host.await("the QR", () -> first(root(a), v -> v instanceof ImageView
                && String.valueOf(v.getContentDescription()).startsWith("QR-код")) != null);
        // Her own phone scans the code.
        ImageView qr = (ImageView) first(root(a), v -> String.valueOf(v.getContentDescription()).startsWith("QR-код"));
        // Copies the QR bitmap's pixels into an ARGB array so ZXing can read the link as another
        // phone would.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertTrue(link, link.startsWith(Site.ORIGIN + "/device/join?t="));

        DeviceSite.scanned(link, "m_olga");
        // ticks advances the clock a second a round so the screen's polling of the ticket falls
        // due.
        ticks("approved", 1, () -> showing(a, "Придумайте свой ПИН"));
        newPin(a, "4826");
        assertEquals("Ольга Ким", SharedMode.currentName());
        assertTrue(SharedMode.member(app, "m_olga").hasPin);
        assertNotNull(session());
    }

    @Test
    public void enrollsByABotCodeTheMemberAlsoConfirms() throws Exception {
        MainActivity a = picker();
        // With bot confirmation on, a correct code alone does not approve the ticket.
        DeviceSite.confirmInBot(true);
        tap(a, "Добавить себя");
        await(a, "новый код через");   // the QR is up, with the ticket turned down below
        field(a).setText("+7 912 345-67-80");
        // A rebuild of the screen (here a QR that was turned down) keeps what she typed.
        DeviceSite.reject(DeviceSite.lastTicket().id);
        ticks("turned down", 1, () -> showing(a, "Показать новый код"));
        tap(a, "Прислать код");
        await(a, "Код из бота");
        // Types the code the stub site issued for the latest ticket.
        type(a, DeviceSite.botCode(DeviceSite.lastTicket().id));
        // The code is right, but the ticket stays "new" until she confirms in the bot: the screen
        // keeps polling, also after the phone slept meanwhile.
        ticks("polled", 1, () -> requests("GET", "/shared/ticket") >= 2);
        requestsDone("the poll answered");
        Host.returnTo();
        DeviceSite.approve(DeviceSite.lastTicket().id, null);
        ticks("approved", 1, () -> showing(a, "Подтверждено кодом из бота"));
        newPin(a, "4826");
        assertEquals("Ольга Ким", SharedMode.currentName());
    }

    @Test
    public void liftsThePauseAfterWrongPinsWithTheOwnersCode() throws Exception {
        MainActivity a = picker();
        login(a, "1111");
        for (int i = 0; i < 4; i++) type(a, "1111");
        await(a, "Подождите");
        tap(a, "Нет телефона и бота? — попросить код у владельца");
        await(a, "Код от владельца");
        // Five wrong PINs (one from login plus four) started the pause; the owner's code for Анна
        // lifts it and leads to a new PIN.
        type(a, DeviceSite.ownerCode(DeviceKey.get(app), "m_anna"));
        await(a, "Код владелицы принят · пауза снята");
        newPin(a, "4826");
        assertEquals("Анна Петрова", SharedMode.currentName());
    }

    @Test
    public void forgottenPinByTheQuestionOrTheOwnersApproval() throws Exception {
        MainActivity a = picker();
        DeviceSite.question(DeviceKey.get(app), "m_anna", "Кличка первого кота", "Мурка");
        tap(a, "Анна Петрова");
        tap(a, "Забыли ПИН? — задать новый");
        // «Барсик» is wrong, leaving two attempts.
        answer(a, "Барсик");
        await(a, "Не подходит. Ещё 2 попытки");
        tap(a, "Не помню ответ — попросить владелицу");
        await(a, "Ждём ответа владелицы");
        tap(a, "Отменить");
        tap(a, "Не помню ответ — попросить владелицу");
        // A second ask right after the cancelled one is refused with 429.
        await(a, "Просьба уже отправлена недавно");   // 429: one request at a time
        // «мурка » is accepted although its case and the trailing space differ from the stored
        // «Мурка».
        answer(a, "мурка ");
        await(a, "Ответ верный");
        newPin(a, "4826");

        SharedMode.leave(a, false);
        tap(a, "Анна Петрова");
        tap(a, "Забыли ПИН? — задать новый");
        await(a, "Кличка первого кота?");
        tap(a, "Не помню ответ — попросить владелицу");
        await(a, "Ждём ответа владелицы");
        // The owner allows the latest ask; polling then shows the permission and the new-PIN
        // screen.
        DeviceSite.answerAsk(DeviceSite.lastAsk().id, true);
        ticks("allowed", 1, () -> showing(a, "Владелица разрешила новый ПИН"));
        newPin(a, "5174");
    }

    /**
     * Waits for this file's fixed question and an enabled field before typing, so an answer is not
     * lost while a check runs.
     */
    static void answer(MainActivity a, String text) {
        await(a, "Кличка первого кота?");
        Host.await("the field", () -> field(a) != null && field(a).isEnabled());
        field(a).setText(text);
        tap(a, "Проверить");
    }

    @Test
    public void theServerDemandsANewPin() throws Exception {
        MainActivity a = picker();
        DeviceSite.Member anna = DeviceSite.device(DeviceKey.get(app)).members.get("m_anna");
        // With needNewPin set, a correct PIN leads to «Задайте новый ПИН»; setting one clears the
        // flag on the site, and the next login takes the new PIN.
        anna.needNewPin = true;
        login(a, "3917");
        await(a, "Задайте новый ПИН");
        newPin(a, "4826");
        Host.await("reported", () -> !anna.needNewPin);
        SharedMode.leave(a, false);
        login(a, "4826");
        loggedIn();
    }
}
