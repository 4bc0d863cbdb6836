package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowRoleManager;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.CallsSite;
import ru.elletix.stub.Site;

/**
 * Host.evaluated only finds answers under this shadow, which keeps every script the app evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Scripts.class)
public class CallsPluginTest {
    /**
     * The plugin finds the user by the slot_session cookie the site issued at login.
     */
    private static void login(Site site, String user) {
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=" + site.login(user));
    }

    @Test
    public void thePageRegistersAndRunsTheWorkPhone() throws Exception {
        Site site = Host.site();
        Rig.fresh();
        CallsSite.client("79120000001", "Анна");
        // With this manufacturer the checklist requires MIUI's autostart entry.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity a = Host.start();
        login(site, "anna");
        JSONObject r = Host.call(a, "/calls/phone", "ElletixCalls", "register",
                new JSONObject().put("label", "Ресепшн"));
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONObject d = r.getJSONObject("data");
        assertTrue(d.getBoolean("registered") && d.getBoolean("enabled"));
        assertEquals(1, d.getInt("count"));
        assertEquals("Ресепшн", CallsSite.device(CallsSite.token("anna")).getString("label"));
        // The same plugin refuses calls from a page outside the calls pages, naming the error
        // forbidden_origin.
        assertEquals("forbidden_origin", Host.call(a, "/clients", "ElletixCalls", "status", null)
                .getJSONObject("error").getString("code"));

        // the page listening for the status gets a fresh one each time the app comes back
        String status = Host.listen(a, "ElletixCalls", "status");
        // Coming back to the app sends the status event the page listened for.
        Host.returnTo();
        assertTrue(Host.evaluated(status).getBoolean("registered"));

        // the checklist: MIUI's autostart counts once the user has been taken there
        assertEquals("{required=true, granted=false}", perm(d, "autostart"));
        d = Host.call(a, "/settings/calls", "ElletixCalls", "openSettings", new JSONObject().put("id", "autostart"))
                .getJSONObject("data");
        assertEquals("{required=true, granted=true}", perm(d, "autostart"));
        assertEquals("com.miui.securitycenter",
                shadowOf(a).getNextStartedActivity().getComponent().getPackageName());

        // tel: links go to the app's own dialer once it holds the role
        ShadowRoleManager.addRoleHolder(RoleManager.ROLE_DIALER, a.getPackageName(), Process.myUserHandle());
        // launchIntent returns true when the app handles the link itself, here by opening its own
        // dialer.
        assertTrue(a.getBridge().launchIntent(Uri.parse("tel:+79120000001")));
        Intent tel = shadowOf(a).getNextStartedActivity();
        assertEquals(DialerActivity.class.getName(), tel.getComponent().getClassName());

        d = Host.call(a, "/settings/calls", "ElletixCalls", "setEnabled", new JSONObject().put("enabled", false))
                .getJSONObject("data");
        assertFalse(d.getBoolean("enabled"));
        // Disabling drops the count from 1 to 0 while the phone stays registered.
        assertEquals(0, d.getInt("count"));
        d = Host.call(a, "/settings/calls", "ElletixCalls", "unregister", null).getJSONObject("data");
        assertFalse(d.getBoolean("registered"));
        // Unregistering tells the site why, so the site can tell a user's choice from other
        // reasons.
        assertEquals("user", CallsSite.posts("calls/unregister").get(0).getString("reason"));
    }

    /**
     * Formats one checklist entry as "{required=…, granted=…}" for comparison, or returns null if
     * the id is absent.
     */
    private static String perm(JSONObject status, String id) throws Exception {
        JSONArray a = status.getJSONArray("perms");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (id.equals(o.getString("id")))
                return "{required=" + o.getBoolean("required") + ", granted=" + o.getBoolean("granted") + "}";
        }
        return null;
    }

    @Test
    public void registerNamesEachRefusalOfTheSite() throws Exception {
        Site site = Host.site();
        // Each refusal below comes from the site's answer to the cookie in place at that moment,
        // tried in order.
        Context c = Rig.fresh();
        assertEquals("no_session", Calls.register(c, null));           // no cookie at all
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=gone");
        assertEquals("no_session", Calls.register(c, null));           // a session the site does not know
        login(site, "demo");
        CallsSite.sessionMode("demo");
        assertEquals("session_mode", Calls.register(c, null));
        CallsSite.pilot("anna", "vera");
        login(site, "olga");
        assertEquals("pilot", Calls.register(c, null));
        CallsSite.forbid("vera");
        login(site, "vera");
        assertEquals("forbidden", Calls.register(c, null));
        CallsSite.limit(1);
        Rig.register(c, "anna");
        Store.setToken(c, null);                                       // another phone of anna's
        for (int i = 0; i < 4; i++) assertEquals("limit", Calls.register(c, null));
        assertEquals("rate", Calls.register(c, null));                 // the sixth try in a minute
    }
}
