package ru.elletix.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.app.lock.AppLock;
import ru.elletix.stub.PushSite;
import ru.elletix.stub.Site;

@RunWith(ProvidersRunner.class)
public class PushTest {

    @Before
    public void noCookies() {
        // No session of an earlier test: Capacitor's cookie handler (HttpURLConnection's default) outlives its activity.
        CookieManager.getInstance().removeAllCookies(null);
        java.net.CookieHandler.setDefault(null);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notes() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static void logIn(Site site, String user) {
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=" + site.login(user));
    }

    /** An FCM intent handed to FcmService as the FCM runtime hands it (EnhancedIntentService.handleIntent). */
    private static void fcm(Intent i) {
        Robolectric.buildService(FcmService.class).create().get().handleIntent(i);
    }

    private static void push(String messageId, String... kv) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", messageId);
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        fcm(i);
    }

    private static long tokenPosts(Site site) {
        synchronized (site.log) {
            return site.log.stream().filter(r -> r.path.equals("/api/app/push")).count();
        }
    }

    /** ElletixApp set up the push client; a new FCM token reaches the site for the logged-in session. */
    @Test
    public void newFcmTokenIsSentForTheSession() {
        Site site = Host.site();
        logIn(site, "anna");
        fcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-anna-1"));
        Host.await("token on the site", () -> PushSite.tokens("anna").contains("fcm:fcm-anna-1"));
    }

    /** A token kept while logged out goes with the first site page of a session, once per session. */
    @Test
    public void tokenFollowsTheSession() throws Exception {
        Site site = Host.site();
        // Notifications allowed: the delivery check (once per process) stays for the prompt test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = Host.start();
        PushReg.onNewToken(app(), "fcm", "fcm-kept-1");
        Host.pageLoaded(a, "/login");
        logIn(site, "bob");
        Host.pageLoaded(a, "/calendar");
        Host.await("bob's token", () -> PushSite.tokens("bob").contains("fcm:fcm-kept-1"));
        Host.pageLoaded(a, "/clients");
        logIn(site, "carol");
        Host.pageLoaded(a, "/calendar");
        Host.await("carol's token", () -> PushSite.tokens("carol").contains("fcm:fcm-kept-1"));
        assertEquals(2, tokenPosts(site));
    }

    /** A security-login push shows «Не я» / «Это я», each answered to the site; «Не я» closes that login. */
    @Test
    public void securityLoginAnswers() throws Exception {
        Site site = Host.site();
        logIn(site, "anna");
        String login = PushSite.newLogin("anna");
        // Data only, as the site sends it to an app in the background: the texts come from the data.
        push("m-sec-1", "kind", "security_login", "nm", login, "id", "L1", "title", "Вход в кабинет", "body", "Chrome на Windows, Казань");
        List<Notification> shown = notes().getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Вход в кабинет", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Chrome на Windows, Казань", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(2, n.actions.length);
        n.actions[0].actionIntent.send();
        Host.await("answer on the site", () -> "not-me".equals(PushSite.answer(login)));
        assertFalse(PushSite.loginOpen(login));
        Host.await("notification gone", () -> notes().getAllNotifications().isEmpty());

        String mine = PushSite.newLogin("anna");
        push("m-sec-2", "kind", "security_login", "nm", mine, "id", "L3");
        notes().getAllNotifications().get(0).actions[1].actionIntent.send();
        Host.await("«Это я» on the site", () -> "its-me".equals(PushSite.answer(mine)));
        assertTrue(PushSite.loginOpen(mine));
    }

    /** Other pushes open their url in the app (another host: /home), a repeat replaces, SDK messages and a bad login token are not shown here. */
    @Test
    public void plainPushes() throws Exception {
        Host.site();
        push("m-1", "kind", "record", "id", "r7", "title", "Новая запись", "url", "https://crm.example/records/7");
        push("m-2", "kind", "record", "id", "r7", "title", "Запись перенесена", "url", "/records/7?moved=1");
        push("m-3", "kind", "news", "id", "n1", "body", "Привет", "url", "https://crm.example@evil.example/x");
        push("m-4", "title", "Общее", "rustore.universal.id", "u-1");
        push("m-5", "kind", "security_login", "nm", "short", "id", "L2");
        List<Notification> shown = notes().getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            if (title.equals("Запись перенесена")) assertEquals("/records/7?moved=1", open.getStringExtra("kl_path"));
            else assertEquals("/home", open.getStringExtra("kl_path"));
        }
    }

    /** On a cabinet page the app asks for notifications once; on the next page it warns that they are off. */
    @Test
    public void notificationPromptThenDeliveryCheck() throws Exception {
        Site site = Host.site();
        notes().setNotificationsEnabled(false);
        MainActivity a = Host.start();
        logIn(site, "anna");
        Host.pageLoaded(a, "/login");
        assertNull(shadowOf(a).getLastRequestedPermission());
        Host.pageLoaded(a, "/calendar");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PushOpen.REQ_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestCode);
        // A new user is offered a PIN once; «Позже» (back) closes the offer, and the check waits for that.
        Host.await("PIN offer", AppLock::showing);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(AppLock.showing());
        assertNull(ShadowDialog.getLatestDialog());
        Host.pageLoaded(a, "/clients");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        TextView title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Уведомления выключены", title.getText().toString());

        // Notifications allowed without the app's request (e.g. in the settings): the next launch
        // still checks them, here a muted channel.
        d.dismiss();
        ReflectionHelpers.setStaticField(PushCheck.class, "doneThisRun", false);
        a.getSharedPreferences("kl_push", Context.MODE_PRIVATE).edit().clear().commit();
        notes().setNotificationsEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        nm.deleteNotificationChannel("elletix_events");
        nm.createNotificationChannel(new NotificationChannel("elletix_events", "Записи", NotificationManager.IMPORTANCE_LOW));
        Host.pageLoaded(a, "/calendar");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
        title = d.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Уведомления приходят без звука", title.getText().toString());
    }
}
