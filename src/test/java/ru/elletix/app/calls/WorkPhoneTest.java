/*
 * Checks that WorkPhoneService, once created, runs the commands queued on the stub site for the
 * registered user and reports each of them to calls/commands/<id>/picked. The sync command is
 * reported done. The dial command is reported "tap" with reason not_owner, and replaying its
 * notification tap through DialActivity opens the dialer and adds a second report. A wipe queued
 * on the site ends with the app unregistered and wipedReason "server".
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;

@RunWith(RobolectricTestRunner.class)
public class WorkPhoneTest {
    private static JSONObject picked(String id, int n) {
        // Waits for the n-th picked report of a command, counting from 1. One command can get
        // several reports, such as "tap" and then "dialer_opened".
        Host.await("picked " + id, () -> CallsSite.posts("calls/commands/" + id + "/picked").size() >= n);
        return CallsSite.posts("calls/commands/" + id + "/picked").get(n - 1);
    }

    @Test
    public void theServiceRunsTheCommandsQueuedOnTheSite() throws Exception {
        Host.site();
        Context c = Rig.fresh();
        String token = Rig.register(c, "anna");
        String sync = CallsSite.sync(token, false);
        String dial = CallsSite.dial(token, "+7 912 000-00-01", "Анна", false);
        ServiceController<WorkPhoneService> svc = Robolectric.buildService(WorkPhoneService.class).create();
        assertTrue(WorkPhoneService.running);

        assertEquals("done", picked(sync, 1).getString("status"));
        JSONObject p = picked(dial, 1);
        assertEquals("tap", p.getString("status"));
        assertEquals("not_owner", p.getString("reason"));
        // the tap on «Просят позвонить…» opens DialActivity, which hands the number to the dialer
        Notification n = shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Notify.ID_DIAL);
        // The intent saved inside the content PendingIntent is replayed into DialActivity as the
        // tap would deliver it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(DialActivity.class, tap).create();
        Intent dialer = shadowOf((Application) c).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        // The queued "+7 912 000-00-01" reaches the dialer as tel:+79120000001.
        assertEquals("tel:+79120000001", dialer.getDataString());
        assertEquals("dialer_opened", picked(dial, 2).getString("status"));

        CallsSite.wipe(token);
        Host.await("wiped by the site", () -> !Store.registered(c));
        assertEquals("server", Store.str(c, "wipedReason", ""));
        svc.destroy();
    }
}
