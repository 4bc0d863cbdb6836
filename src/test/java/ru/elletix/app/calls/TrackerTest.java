/*
 * Robolectric tests that feed calls to the tracker from three sources and check what the stub
 * calls site receives: ScreeningService.onScreenCall, call states on the shadow TelephonyManager
 * or passed to Tracker.onState, and rows in the call log. Each test waits on posts to calls/events
 * and calls/outcome through the post helper. Notifications and overlay windows are found through
 * Robolectric shadows. Their PendingIntents are fired the way a tap would fire them. In these
 * tests the screening call comes before RINGING, and IDLE ends the call, after which an event post
 * is expected.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.ParcelableCall;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import androidx.work.testing.TestWorkerBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCallScreeningService;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.CallLogStand;
import ru.elletix.stub.CallsSite;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /** A call as Telecom describes it to the app. */
    static ParcelableCall call(String id, int state, String number, int direction, int properties) {
        // The number becomes a tel: URI built by Uri.fromParts, with spaces, dashes and a leading
        // '+' kept as typed. The tests then expect the tracker to reduce it to digits, so "+7 999
        // 111-22-33" comes back as "79991112233".
        return new ParcelableCall.ParcelableCallBuilder().setId(id).setState(state)
                .setHandle(Uri.fromParts("tel", number, null)).setCallDirection(direction)
                .setProperties(properties).setCannedSmsResponses(new ArrayList<>())
                .setChildCallIds(new ArrayList<>()).setConferenceableCallIds(new ArrayList<>())
                .createParcelableCall();
    }

    static Notification notification(Context c, String title) {
        // Scans every notification the shadow NotificationManager holds and returns the first one
        // whose EXTRA_TITLE equals title exactly. A changed title text no longer matches.
        for (Notification n : shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications())
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        // Null means nothing is posted under that title, so Host.await can poll for a prompt to
        // appear or to go away.
        return null;
    }

    /** Windows drawn over other apps. */
    static List<View> overlays(Context c) {
        // Keeps only windows whose layout type is TYPE_APPLICATION_OVERLAY, so other views held by
        // the window manager do not count. The test expects 1 while the phone rings and 0 after
        // the call.
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(c.getSystemService(WindowManager.class))).getViews())
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) out.add(v);
        return out;
    }

    static JSONObject post(String path, int n) {
        // Blocks until the stub site holds at least n posts to path, then returns the n-th,
        // counting from 1. post("calls/events", 2) waits for the second event and returns element
        // 1.
        Host.await(path + " #" + n, () -> CallsSite.posts(path).size() >= n);
        return CallsSite.posts(path).get(n - 1);
    }

    @Test
    public void callerIdShowsTheCardReportsTheCallAndAsksTheOutcome() throws Exception {
        Context c = Rig.annasPhone();
        // Granted before WorkPhoneService is created below, so the permission is already in place
        // when the service starts.
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The controller is kept so that the service can be destroyed at the end of the test.
        ServiceController<WorkPhoneService> svc = Robolectric.buildService(WorkPhoneService.class).create();
        TelephonyManager tm = c.getSystemService(TelephonyManager.class);
        ScreeningService screen = Robolectric.buildService(ScreeningService.class).create().get();

        // A new number, no right to draw over apps: the incoming notification; «Это спам» marks it.
        screen.onScreenCall(Call.Details.createFromParcelableCall(
                call("1", Call.STATE_RINGING, "+7 999 111-22-33", Call.Details.DIRECTION_INCOMING, 0)));
        // RINGING is set only after onScreenCall, so the number from screening is already known
        // when the ringing state comes.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.await("incoming notification", () -> notification(c, "Новый номер · +7 999 111-22-33") != null);
        // Sending the PendingIntent of the second action acts as a tap on the spam button named in
        // the comment above.
        notification(c, "Новый номер · +7 999 111-22-33").actions[1].actionIntent.send();
        JSONObject spam = post("calls/outcome", 1);
        assertEquals("spam", spam.getString("kind"));
        assertEquals("79991112233", spam.getString("phone"));
        // Marking the number as spam is expected to reach the local NumbersDb as well as the
        // outcome post.
        assertTrue(NumbersDb.isSpam(c, "79991112233"));
        // The call goes from RINGING straight to IDLE without OFFHOOK, which is why the event is
        // expected as "missed".
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        JSONObject missed = post("calls/events", 1);
        // The outcome and the event share the same localId, which is how the site joins them to
        // one call.
        assertEquals(spam.getString("localId"), missed.getString("localId"));
        assertEquals("missed", missed.getString("result"));
        assertEquals("in", missed.getString("direction"));

        // The client: her card over other apps while it rings, gone with the call, then «Чем закончился звонок?».
        ShadowSettings.setCanDrawOverlays(true);
        screen.onScreenCall(Call.Details.createFromParcelableCall(
                call("2", Call.STATE_RINGING, "8 912 345-67-80", Call.Details.DIRECTION_INCOMING, 0)));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.await("caller card", () -> overlays(c).size() == 1);
        // OFFHOOK between RINGING and IDLE makes this call "answered" rather than "missed".
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.await("card gone", () -> overlays(c).isEmpty());
        JSONObject talk = post("calls/events", 2);
        assertEquals("answered", talk.getString("result"));
        assertEquals("79123456780", talk.getString("phone"));
        assertTrue(talk.getBoolean("known"));
        Host.await("outcome asked", () -> notification(c, "Чем закончился звонок?") != null);
        Notification ask = notification(c, "Чем закончился звонок?");
        // The prompt text must begin with the caller's name followed by the direction word.
        assertTrue(ask.extras.getString(Notification.EXTRA_TEXT).startsWith("Алла Вишня · входящий"));
        // The third action, index 2, answers with the "question" kind.
        ask.actions[2].actionIntent.send(); // «Просто вопрос»
        JSONObject q = post("calls/outcome", 2);
        assertEquals("question", q.getString("kind"));
        assertEquals(talk.getString("localId"), q.getString("localId"));
        // Answering is expected to remove the prompt, so the helper returns null again.
        Host.await("prompt closed", () -> notification(c, "Чем закончился звонок?") == null);
        // Exactly two event posts, one per call, even though several state changes came in for
        // each call.
        assertEquals(2, CallsSite.posts("calls/events").size()); // each call once, whatever the repeats
        svc.destroy();
    }

    @Test
    public void theScreeningRoleIsGrantedAndItsServiceFeedsTheTracker() throws Exception {
        Host.site();
        Context c = Rig.fresh();
        // Only an app with a call screening service the system may bind can hold the role.
        List<ResolveInfo> rs = c.getPackageManager().queryIntentServices(
                new Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(c.getPackageName()), 0);
        assertEquals(ScreeningService.class.getName(), rs.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, rs.get(0).serviceInfo.permission);

        // The page asks for the role and the system's role dialog grants it.
        ShadowRoleManager roles = Shadow.extract(c.getSystemService(RoleManager.class));
        // The role is made available but not held, so the request has to go through the system
        // role dialog.
        roles.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        MainActivity a = Host.start();
        Rig.register(c, "anna"); // after the start, which drops session cookies as Capacitor does
        Handler main = new Handler(Looper.getMainLooper());
        // The runnable re-posts itself on the main looper until the activity has started a request
        // for a result. It then marks the role held and returns RESULT_OK, as a user accepting the
        // dialog would. It is posted before Host.call, since that call waits for the plugin's
        // answer.
        main.post(new Runnable() {
            @Override public void run() {
                ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
                if (asked == null) { main.post(this); return; }
                roles.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
                shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
        });
        // Asks the ElletixCalls plugin, from the page /calls/phone, to request the permission with
        // id "screening". The reply lists each permission under data.perms.
        JSONObject r = Host.call(a, "/calls/phone", "ElletixCalls", "request", new JSONObject().put("id", "screening"));
        JSONArray perms = r.getJSONObject("data").getJSONArray("perms");
        boolean held = false;
        // The loop looks for the entry with id "screening". If it is missing, held stays false and
        // the assertion message prints the whole reply.
        for (int i = 0; i < perms.length(); i++)
            if ("screening".equals(perms.getJSONObject(i).optString("id"))) held = perms.getJSONObject(i).getBoolean("granted");
        assertTrue(r.toString(), held);

        // Telecom screens a call: the number goes to the Tracker and the call goes on untouched.
        ScreeningService s = Robolectric.buildService(ScreeningService.class).create().get();
        s.onScreenCall(Call.Details.createFromParcelableCall(
                call("3", Call.STATE_RINGING, "+7 912 345-67-80", Call.Details.DIRECTION_INCOMING, 0)));
        // Reads the last respondToCall input kept by the shadow. All four flags false means the
        // call was neither blocked, rejected, silenced nor kept out of the log.
        CallScreeningService.CallResponse let = ((ShadowCallScreeningService) Shadow.extract(s))
                .getLastRespondToCallInput().get().getCallResponse();
        assertFalse(let.getDisallowCall() || let.getRejectCall() || let.getSilenceCall() || let.getSkipCallLog());
        // The screened number is held by the tracker in reduced form right after screening, before
        // any call state arrives.
        assertEquals("79123456780", Tracker.current().phone);
        // IDLE with no RINGING or OFFHOOK before it and a null number ends the tracked call as
        // missed.
        Tracker.onState(c, TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals("missed", post("calls/events", 1).getString("result"));
    }

    private static void logged(Context c, String number, int type, long durSec, long at) {
        // Writes one call-log row through the ContentResolver. durSec is in seconds and at is in
        // epoch milliseconds.
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DURATION, durSec);
        v.put(CallLog.Calls.DATE, at);
        c.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    @Test
    public void theCallLogGivesTheNumberTheHistoryAndTheCallsTheAppMissed() throws Exception {
        Context c = Rig.annasPhone();
        // Registers CallLogStand under CallLog.AUTHORITY, so inserts and queries through the
        // resolver reach it.
        Robolectric.setupContentProvider(CallLogStand.class, CallLog.AUTHORITY);
        shadowOf((Application) c).grantPermissions(Manifest.permission.READ_CALL_LOG);
        long now = System.currentTimeMillis();
        // The missed row below is dated ten minutes ago (600 000 ms), well after this mark of an
        // hour ago (3 600 000 ms).
        Store.putNum(c, "callLogFrom", now - 3_600_000L); // registered an hour ago
        logged(c, "+7 999 000-00-01", CallLog.Calls.MISSED_TYPE, 0, now - 600_000L); // the app was not running

        // Android 12+ gives the states without the number: it comes from the log row of the call.
        Tracker.onState(c, TelephonyManager.CALL_STATE_RINGING, null);
        Tracker.onState(c, TelephonyManager.CALL_STATE_OFFHOOK, null);
        // The row is written between OFFHOOK and IDLE, so IDLE has to find the number and the
        // 42-second duration in the log.
        logged(c, "89123456780", CallLog.Calls.INCOMING_TYPE, 42, System.currentTimeMillis());
        Tracker.onState(c, TelephonyManager.CALL_STATE_IDLE, null);
        JSONObject live = post("calls/events", 1);
        // "89123456780" from the log comes back as "79123456780", with the leading 8 reported as
        // 7.
        assertEquals("79123456780", live.getString("phone"));
        assertEquals(42, live.getInt("duration"));
        assertTrue(live.getBoolean("known"));

        // The number is passed in reduced form, yet it matches the row logged as "+7 999
        // 000-00-01". Element 0 holds the time text and element 1 the status.
        String[] h = Tracker.history(c, "79990000001");
        assertEquals("missedNotCalledBack", h[1]);
        // Either prefix is accepted, because a row ten minutes old falls on the previous day when
        // the test runs just after midnight.
        assertTrue(h[0], h[0].startsWith("сегодня в ") || h[0].startsWith("вчера в "));

        // The periodic sync reports the call the app missed, once; the fresh one stays the live report.
        for (int i = 0; i < 2; i++)
            TestWorkerBuilder.from(c, SyncWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
        // The call the app missed arrives as the second event, marked with source "log".
        JSONObject missed = post("calls/events", 2);
        assertEquals("79990000001", missed.getString("phone"));
        assertEquals("missed", missed.getString("result"));
        assertEquals("log", missed.getString("source"));
        // The pause gives any late duplicate post time to arrive before the count check, which
        // must stay at two: the live call and the logged one.
        Thread.sleep(300);
        assertEquals(2, CallsSite.posts("calls/events").size());
    }
}
