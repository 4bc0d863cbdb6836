/*
 * Drives the in-call flow under Robolectric. The Telecom helper binds DialerService the way
 * Telecom would, hands it a proxy adapter that records every request the app makes, and pushes
 * ParcelableCall updates into the bound binder. The tests then build InCallActivity or
 * DialerActivity, find views by text or content description through a walk of the decor view, and
 * tap them. They check what the app posted to the stub site, which notifications remain and what
 * Telecom was asked to do. Each interaction is followed by Host.idle so queued work finishes
 * before the asserts run.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.telecom.Call;
import android.telecom.InCallService;
import android.telecom.ParcelableCall;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    /** Telecom's side of the bound InCallService: what the app asked of it, and calls it hands over. */
    private static final class Telecom {
        /**
         * Method names of the adapter calls, in the order the app made them; the test checks
         * membership, for example "answerCall".
         */
        final List<String> asked = new ArrayList<>();
        final IBinder binder;
        /**
         * The created service, whose onBind gives the binder Telecom would hold; each test
         * destroys it at its end.
         */
        final ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();

        Telecom() throws Exception {
            binder = service.get().onBind(new Intent(InCallService.SERVICE_INTERFACE));
            // The adapter interface is hidden, so it is loaded by name and implemented through a
            // dynamic proxy.
            Class<?> adapter = Class.forName("com.android.internal.telecom.IInCallAdapter");
            // The handler records the call and returns false for boolean methods, because
            // returning null where a primitive is expected would throw when unboxed; other methods
            // get null.
            Object a = Proxy.newProxyInstance(adapter.getClassLoader(), new Class<?>[] {adapter}, (p, m, args) -> {
                asked.add(m.getName());
                return m.getReturnType() == boolean.class ? false : null;
            });
            // Hands the adapter to the service through the binder's hidden method before any call
            // is sent to it.
            ReflectionHelpers.callInstanceMethod(binder, "setInCallAdapter", ClassParameter.from(adapter, a));
            Host.idle();
        }

        /**
         * Invokes a binder method by name, such as addCall or updateCall, with one ParcelableCall,
         * then idles so the service's handlers have run before the test looks.
         */
        void send(String method, ParcelableCall call) {
            ReflectionHelpers.callInstanceMethod(binder, method, ClassParameter.from(ParcelableCall.class, call));
            Host.idle();
        }
    }

    /**
     * Pre-order depth-first walk: each parent is listed before its children, and siblings in child
     * order.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Matches either the content description or a TextView's text, and keeps the last match in
     * walk order, so a later or deeper view wins; gives null when nothing matches.
     */
    private static View find(Activity a, String text) {
        List<View> all = new ArrayList<>();
        views(a.getWindow().getDecorView(), all);
        View hit = null;
        for (View v : all)
            if (text.equals(v.getContentDescription()) || v instanceof TextView
                    && text.equals(((TextView) v).getText().toString())) hit = v;
        return hit;
    }

    /** The text of the first label that starts with prefix, or null. */
    private static String text(Activity a, String prefix) {
        // Unlike find, stops at the first match in walk order.
        List<View> all = new ArrayList<>();
        views(a.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
                return ((TextView) v).getText().toString();
        return null;
    }

    /** Types text into every field under root. */
    private static void type(View root, String text) {
        List<View> all = new ArrayList<>();
        views(root, all);
        // Every EditText under root gets the same text, so this suits dialogs or screens with one
        // input field.
        for (View v : all) if (v instanceof EditText) ((EditText) v).setText(text);
    }

    /** The clickable button (the row around a label, or the view itself). */
    private static void tap(Activity a, String text) {
        // Climbs from the matched label to its nearest clickable ancestor, so a label inside a row
        // taps the row.
        View v = find(a, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Idles so that whatever the click posted has run before the next assert.
        Host.idle();
    }

    @Test
    public void theDefaultDialerRunsTheCallAndAsksTheOutcomeOnItsScreen() throws Exception {
        // The phone is registered and the site holds the client whose number the ringing call uses
        // below.
        Context c = Rig.annasPhone();
        // With the dialer role available and held, a ringing call opens InCallActivity, checked
        // below, instead of a card overlay.
        ShadowRoleManager roles = Shadow.extract(c.getSystemService(RoleManager.class));
        roles.addAvailableRole(RoleManager.ROLE_DIALER);
        roles.addHeldRole(RoleManager.ROLE_DIALER);
        Telecom telecom = new Telecom();

        // Call id "1", ringing, incoming, with no properties; the number is the one annasPhone put
        // on the site.
        telecom.send("addCall", TrackerTest.call("1", Call.STATE_RINGING, "+79123456780",
                Call.Details.DIRECTION_INCOMING, 0));
        // The service starts the screen itself; its intent is reused below to build the activity.
        Intent screen = shadowOf((Application) c).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), screen.getComponent().getClassName());
        // Waits for the first line's card lookup so that the screen shows the client's name when
        // it is built.
        Host.await("card looked up", () -> DialerService.lines.get(0).looked);
        ActivityController<InCallActivity> shown = Robolectric.buildActivity(InCallActivity.class, screen).setup();
        InCallActivity a = shown.get();
        assertNotNull(find(a, "Алла Вишня"));
        assertTrue(TrackerTest.overlays(c).isEmpty()); // our own screen: no card over it

        // «Принять» on the call notification answers through Telecom, which then connects the call.
        Notification n = shadowOf((android.app.NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(DialerService.ID_CALL);
        // Action index 1 is taken as the answer action; the call stays ringing until updateCall
        // below, as it would until Telecom connects it.
        n.actions[1].actionIntent.send();
        Host.idle();
        assertTrue(telecom.asked.contains("answerCall"));
        // With recording on, the talk screen gives the consent phrase to say to the client.
        CallsSite.settings(new JSONObject("{\"rec\":{\"on\":true}}"));
        Calls.sync(c, true);
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        telecom.send("updateCall", TrackerTest.call("1", Call.STATE_ACTIVE, "+79123456780",
                Call.Details.DIRECTION_INCOMING, 0));
        assertNotNull(find(a, "Скажите: «" + Rec.PHRASE + "»"));
        // A note begun in the call and confirmed after it ended is on the outcome form.
        tap(a, "Заметка");
        // The dialog opened by the note tap; the call ends while it is still open.
        AlertDialog noteDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        type(noteDialog.getWindow().getDecorView(), "Просит мастера Олю");
        // The disconnect arrives before the positive button is pressed, so the note has to outlive
        // the call to reach the outcome form.
        telecom.send("updateCall", TrackerTest.call("1", Call.STATE_DISCONNECTED, "+79123456780",
                Call.Details.DIRECTION_INCOMING, 0));
        noteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNotNull(find(a, "Просит мастера Олю"));

        // The screen asks «Чем закончился звонок?» itself; the notification prompt stays away.
        assertNotNull(find(a, "Чем закончился звонок?"));
        // A note typed before the phone locks is still there after unlocking.
        type(a.getWindow().getDecorView(), "Перенесёт на субботу");
        // Locking and then unlocking, each followed by a pause and resume, stands in for the
        // screen going off and on; the typed note must survive both.
        ShadowKeyguardManager keyguard = shadowOf(c.getSystemService(KeyguardManager.class));
        keyguard.setKeyguardLocked(true);
        shown.pause().resume();
        keyguard.setKeyguardLocked(false);
        shown.pause().resume();
        // So does turning the phone.
        RuntimeEnvironment.setQualifiers("+land");
        // The activity is read again from the controller after the configuration change, so later
        // taps reach the current instance.
        a = shown.configurationChange().get();
        tap(a, "Записалась");
        tap(a, "Сохранить");
        // The call event and the outcome are separate posts; the matching localId ties the outcome
        // to its call.
        JSONObject event = TrackerTest.post("calls/events", 1);
        assertEquals("answered", event.getString("result"));
        JSONObject outcome = TrackerTest.post("calls/outcome", 1);
        assertEquals("booked", outcome.getString("kind"));
        assertEquals("Перенесёт на субботу", outcome.getString("note"));
        assertEquals(event.getString("localId"), outcome.getString("localId"));
        // No outcome notification was posted, because the screen asked instead.
        assertNull(TrackerTest.notification(c, "Чем закончился звонок?"));
        shown.pause().stop().destroy();
        telecom.service.destroy();
    }

    @Test
    public void theCallScreenAndThePadShowWhatTheyHold() throws Exception {
        // Eight clients, 79120000001 to 79120000008, all contain 912000, so the pad's prefilled
        // digits match every one of them.
        Host.site();
        for (int i = 1; i <= 8; i++) CallsSite.client("7912000000" + i, "Клиентка " + i);
        Context c = Rig.fresh();
        Rig.register(c, "anna");
        Telecom telecom = new Telecom();

        // An emergency call shows the plain avatar at its full size.
        telecom.send("addCall", TrackerTest.call("9", Call.STATE_RINGING, "112",
                Call.Details.DIRECTION_INCOMING, Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE));
        ActivityController<InCallActivity> screen = Robolectric.buildActivity(InCallActivity.class).setup();
        InCallActivity in = screen.get();
        // The screen's root field, then its first child's first child, is the body; its child at
        // index 1 is the avatar whose width is checked.
        ViewGroup body = (ViewGroup) ((ViewGroup) ((ViewGroup) ReflectionHelpers.getField(in, "root"))
                .getChildAt(0)).getChildAt(0);
        // Ui.dp turns 104 dp into pixels for this device's density.
        assertEquals(Ui.dp(c, 104), body.getChildAt(1).getWidth());
        telecom.send("updateCall", TrackerTest.call("9", Call.STATE_DISCONNECTED, "112",
                Call.Details.DIRECTION_INCOMING, 0));
        screen.pause().stop().destroy();

        // The pad: «ещё N» names as many others as its link steps through.
        shadowOf((Application) c).grantPermissions(Manifest.permission.CALL_PHONE);
        // ACTION_DIAL with tel:912000 prefills the pad.
        DialerActivity pad = Robolectric.buildActivity(DialerActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:912000"))).setup().get();
        // The «ещё N» label appears once the matches are loaded.
        Host.await("book loaded", () -> text(pad, "ещё ") != null);
        String more = text(pad, "ещё ");
        Set<String> seen = new HashSet<>();
        // Ten taps step the shown name through the matches, and seen collects each distinct name;
        // ten is more than eight, so the cycle wraps.
        for (int i = 0; i < 10; i++) {
            seen.add(text(pad, "Клиентка "));
            tap(pad, more);
        }
        // N is parsed from the second word of the label, and the set holds the shown name plus N
        // others. For example, with «ещё 7», eight names are seen and 8 - 1 = 7.
        assertEquals(more, seen.size() - 1, Integer.parseInt(more.split(" ")[1]));

        // After a call the pad is empty again, as the number it dialled is gone.
        tap(pad, "Позвонить");
        // Exactly one outgoing call went through TelecomManager, and the pad no longer shows the
        // dialled digits.
        assertEquals(1, shadowOf(c.getSystemService(TelecomManager.class)).getAllOutgoingCalls().size());
        assertNull(find(pad, "912000"));
        telecom.service.destroy();
    }
}
