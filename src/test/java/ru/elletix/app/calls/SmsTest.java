/*
 * Tests SMS tasks that the site queues for this phone. setUp registers a telephony-capable device
 * with SEND_SMS granted. poll() fetches the pending commands once and hands each to
 * Commands.handle, and stages() waits for the status reports the phone posts back and flattens
 * them. Sending and delivery are driven by firing the PendingIntents that the shadow SmsManager
 * captured. The second test covers refused tasks and the limits on quick replies.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;
import ru.elletix.stub.SmsServiceStand;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private Context c;
    private String token;

    @Before
    public void setUp() {
        Host.site();
        c = Rig.fresh();
        shadowOf((Application) c).grantPermissions(Manifest.permission.SEND_SMS);
        // The telephony feature is turned on so that the capability report says smsCapable, which
        // the first test checks.
        shadowOf(c.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        SmsServiceStand.install();
        token = Rig.register(c, "anna");
    }

    /** One round of the commands poll, handled as WorkPhoneService hands them on. */
    private void poll() {
        // wait=0 makes the request answer at once; the commands are handled in the order they
        // arrive.
        JSONArray a = Api.call(c, "GET", "commands?wait=0&sms=1", null, 20000).json.optJSONArray("commands");
        for (int i = 0; i < a.length(); i++) Commands.handle(c, a.optJSONObject(i));
    }

    private static List<String> stages(String id, int n) {
        // Waits for at least n reports, then renders each as "status", or "status:code" when a
        // code is present, for example "failed:bad_phone".
        Host.await("reports of " + id, () -> CallsSite.posts("sms/" + id + "/report").size() >= n);
        List<String> out = new ArrayList<>();
        for (JSONObject o : CallsSite.posts("sms/" + id + "/report"))
            out.add(o.optString("status") + (o.has("code") ? ":" + o.optString("code") : ""));
        return out;
    }

    private ShadowSmsManager.TextSmsParams sent() {
        // The last text the shadow SmsManager recorded; a later send replaces it.
        return shadowOf(c.getSystemService(SmsManager.class)).getLastSentTextMessageParams();
    }

    @Test
    public void tasksFromTheComputerAreSentAndReportedStageByStage() throws Exception {
        assertTrue(CallsSite.smsStatus(token).getBoolean("smsCapable"));      // the capability report
        // The final true marks the text as the phone's own, which is sent without asking; the
        // false below makes the phone ask first.
        String own = CallsSite.sms(token, "+7 912 000-00-01", "Ждём вас завтра в 12:00", "Анна", true);
        poll();
        assertEquals("+79120000001", sent().getDestinationAddress());
        assertEquals("[sending]", stages(own, 1).toString());
        // Firing RESULT_OK into the sent intent and then the delivery intent yields the sent and
        // delivered reports, in that order.
        sent().getSentIntent().send(c, Activity.RESULT_OK, null);
        sent().getDeliveryIntent().send(c, Activity.RESULT_OK, null);
        assertEquals("[sending, sent, delivered]", stages(own, 3).toString());

        // another's text waits for «Отправить» in a notification
        String other = CallsSite.sms(token, "89120000002", "Можно перенести на 14:00?", "Вера", false);
        poll();
        // After the other text is polled, the last sent text is still the first one, so nothing
        // went out without confirmation.
        assertEquals("Ждём вас завтра в 12:00", sent().getText());
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Отправить SMS: Вера?", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's first action confirms; the task is reported as sending, and its text
        // is then sent.
        n.actions[0].actionIntent.send();
        assertEquals("[sending]", stages(other, 1).toString());
        Host.await("the confirmed text sent", () -> "Можно перенести на 14:00?".equals(sent().getText()));
    }

    @Test
    public void tasksThatMayNotGoFailWithTheirReason() throws Exception {
        // A +7 495 number is refused as bad_phone.
        String landline = CallsSite.sms(token, "+7 495 123-45-67", "Текст", null, true);
        poll();
        assertEquals("[failed:bad_phone]", stages(landline, 1).toString());
        // Queues a command again under the same id with a valid mobile; it fails as duplicate, and
        // the id now has two reports.
        CallsSite.queue(token, new JSONObject().put("id", landline).put("type", "sms")
                .put("phone", "79120000001").put("text", "Текст").put("own", true));
        poll();
        assertEquals("[failed:bad_phone, failed:duplicate]", stages(landline, 2).toString());
        // With the app disabled, a new task fails as disabled.
        Store.setEnabled(c, false);
        String off = CallsSite.sms(token, "79120000001", "Текст", null, true);
        poll();
        assertEquals("[failed:disabled]", stages(off, 1).toString());

        // quick replies: a Russian mobile only, three a day per number
        assertFalse(SmsSender.sendReply(c, "+7 495 123-45-67", "Перезвоню позже", -1));
        // Three replies to one number succeed. The fourth is refused even though it is written as
        // +7, since both writings reduce to the same key. A different number still succeeds, and
        // the first posted reply carries the normalized phone.
        for (int i = 0; i < 3; i++) assertTrue(SmsSender.sendReply(c, "89120000001", "Перезвоню позже", -1));
        assertFalse(SmsSender.sendReply(c, "+79120000001", "Перезвоню позже", -1));
        assertTrue(SmsSender.sendReply(c, "+79120000002", "Перезвоню позже", -1));
        Host.await("replies", () -> CallsSite.posts("sms/reply").size() == 4);
        assertEquals("79120000001", CallsSite.posts("sms/reply").get(0).getString("phone"));
    }
}
