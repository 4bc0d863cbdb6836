package ru.elletix.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.elletix.app.lock.AppLockTest.shows;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.app.shared.Protect;
import ru.elletix.stub.LockSite;

/** On start the lock pulls identity, policy, protection and server time, and reports back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LockSyncTest {

    @After
    public void clear() throws Exception {
        AppLockTest.reset();
    }

    @Test
    public void startPullsPolicyAndReports() throws Exception {
        AppLockTest.fresh("anna");
        LockSite.profile("anna", "Анна Петрова", "АП", "мастер", "Салон на Мира");
        LockSite.policy("anna", true, 1, "Салон на Мира", "Сеть «Ирис»");
        LockSite.protect("anna", new JSONObject().put("bio", false));
        Context app = RuntimeEnvironment.getApplication();
        // A pause from an earlier run, not yet reported, and a longer timeout than the policy allows.
        LockStore.putAll(app, "minutes", 15, "pendingBlocked", true, "blkWall", System.currentTimeMillis());
        MainActivity a = Host.start();

        Host.await("identity", () -> LockSite.userKey("anna").equals(LockStore.str(app, "userKey")));
        assertEquals("Салон на Мира", LockStore.str(app, "place"));
        assertEquals(1, AppLock.minutes(app));
        assertTrue(AppLock.required(app));
        assertTrue(LockStore.num(app, "srvMs") > 0);
        assertFalse(Protect.bioAllowed(app));
        // Required by the place: the PIN must be set now, with no way to put it off.
        Host.await("forced setup", () -> shows(a, "Обязательно в «Салон на Мира», «Сеть «Ирис»» — так решила владелица"));
        assertFalse(shows(a, "Позже"));
        Host.await("pause reported", () -> !LockStore.flag(app, "pendingBlocked"));
        assertEquals("pause", LockSite.blocked("anna").get(0).getString("stage"));
        Host.await("state reported", () -> LockSite.report("anna") != null);
        JSONObject r = LockSite.report("anna");
        assertFalse(r.getBoolean("enabled"));
        assertEquals(LockStore.installId(app), r.getString("installId"));
    }

    /** Dina's PIN on the phone, Ella's session: once the site names Ella, Dina's unlock screen goes and Ella is offered her own PIN. */
    @Test
    public void anotherUsersLockGivesWay() throws Exception {
        AppLockTest.fresh("ella");
        Context app = AppLockTest.withPin("2580");
        LockStore.put(app, "userKey", LockSite.userKey("dina"));
        MainActivity a = Host.start();
        Host.await("setup offered", () -> shows(a, "Придумайте ПИН"));
        assertFalse(Pin.has(app));
    }
}
