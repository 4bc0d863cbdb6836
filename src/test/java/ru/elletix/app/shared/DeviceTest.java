/*
 * Robolectric tests of how the app registers its device with the site, applies the owner's
 * protection settings, serves the ElletixShared plugin, blocks a rooted phone and carries out a
 * remote wipe. They build on SharedViewTest: its reset and picker prepare state and set
 * SharedViewTest.site, which page uses to log the owner in before reporting a finished load.
 * protect sets the account's settings on LockSite, and call runs a plugin method through Host.call
 * and returns either its data or its error object. notRooted clears the cached root verdict and
 * the shared-mode overlay after each test, so a blocked phone does not carry over.
 */
package ru.elletix.app.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.stub.DeviceSite;
import ru.elletix.stub.LockSite;
import ru.elletix.stub.Site;

/** Device registration, the ElletixShared plugin, the root check and the remote wipe. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * rootedCache holds the root verdict; setting it back to null makes the next test compute it
     * again after the test-keys build tags used below.
     */
    @After
    public void notRooted() {
        ReflectionHelpers.setStaticField(Protect.class, "rootedCache", null);
        SharedMode.setRootBlocked(false);
        SharedMode.hideNow(null);
    }

    /** The owner's session in the WebView and a finished load of path, as Capacitor reports it. */
    static void page(MainActivity a, String path) {
        // Needs SharedViewTest.site to be set, so SharedViewTest.reset or picker must run first.
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=" + SharedViewTest.site.login("owner"));
        Host.pageLoaded(a, path);
    }

    /** The account's protection settings, which the site gives with the device registration and the lock refresh alike. */
    static void protect(String json) throws Exception {
        // The JSON may use unquoted keys, as in "{blockRooted: true}", which org.json's parser
        // accepts.
        LockSite.protect("owner", new JSONObject(json));
    }

    static JSONObject call(MainActivity a, String path, String plugin, String method) throws Exception {
        // No arguments are passed; a successful call yields its "data" object, a failed one its
        // "error" object, whose "code" the tests read, for example "forbidden_origin".
        JSONObject r = Host.call(a, path, plugin, method, null);
        return r.optBoolean("success") ? r.getJSONObject("data") : r.getJSONObject("error");
    }

    @Test
    public void registersOnANewSessionAndFollowsTheServer() throws Exception {
        SharedViewTest.reset();
        // The device key is taken before the activity starts, so the test can look up the same
        // device on DeviceSite.
        String k = DeviceKey.get(SharedViewTest.app);
        protect("{noScreenshots: true, bio: false}");
        MainActivity a = Host.start();
        page(a, "/home");
        // Registration is done once the stored deviceId equals the id the stub site gave this key.
        Host.await("registered", () -> DevStore.str(a, "deviceId").equals(DeviceSite.device(k).id));
        // noScreenshots: true must show up as FLAG_SECURE on the activity's window.
        Host.await("protect applied", () -> (a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(Protect.noShots(a));
        assertFalse(Protect.bioAllowed(a));

        // The owner made the phone shared: the next session's registration turns shared mode on.
        DeviceSite.makeShared(k, "Салон на Мира");
        DeviceSite.addMember(k, "m_anna", "Анна Петрова", null);
        page(a, "/device");
        SharedViewTest.await(a, "Анна Петрова");
        assertTrue(SharedMode.on(a));
    }

    @Test
    public void theSharedPluginEntersSwitchesAndReports() throws Exception {
        SharedViewTest.reset();
        MainActivity a = Host.start();
        // From /home the plugin refuses with forbidden_origin; from /device it gets past that
        // check and refuses with not_shared until the site marks the device shared.
        assertEquals("forbidden_origin", call(a, "/home", "ElletixShared", "enter").getString("code"));
        assertEquals("not_shared", call(a, "/device", "ElletixShared", "enter").getString("code"));

        String k = DeviceKey.get(a);
        DeviceSite.makeShared(k, "Салон на Мира");
        DeviceSite.addMember(k, "m_anna", "Анна Петрова", null);
        // Stores Анна locally with PIN 3917 and the site-issued token decoded from base64url, as
        // enrolling would.
        SharedMode.saveMember(a, "m_anna", null, "3917".toCharArray(), Seal.unb64url(DeviceSite.issueToken(k, "m_anna")), false);
        assertTrue(call(a, "/device", "ElletixShared", "enter").getBoolean("ok"));
        SharedViewTest.login(a, "3917");
        SharedViewTest.loggedIn();
        JSONObject st = call(a, "/home", "ElletixShared", "status");
        assertTrue(st.getBoolean("shared"));
        assertEquals("Анна Петрова", st.getJSONObject("member").getString("name"));
        // returnMin 10 is 600 seconds; leftSec above 590 allows up to ten seconds to pass since
        // login.
        assertEquals(10, st.getInt("returnMin"));
        assertTrue(st.getLong("leftSec") > 590);

        // Switching the user goes back to the picker «Кто работает?», after which status reports
        // no member.
        assertTrue(call(a, "/device", "ElletixShared", "switchUser").getBoolean("ok"));
        SharedViewTest.await(a, "Кто работает?");
        assertTrue(call(a, "/home", "ElletixShared", "status").isNull("member"));
    }

    @Test
    public void aRootedPhoneIsBlockedWhenTheOwnerSaysSo() throws Exception {
        SharedViewTest.reset();
        // test-keys tags make the root check report a rooted phone.
        ShadowBuild.setTags("test-keys");
        String k = DeviceKey.get(SharedViewTest.app);
        protect("{blockRooted: true}");
        MainActivity a = Host.start();
        page(a, "/home");
        SharedViewTest.await(a, "Телефон взломан");
        // The root block is visible through ElletixCalls as wipedReason "rooted".
        assertEquals("rooted", call(a, "/settings/calls", "ElletixCalls", "status").getString("wipedReason"));

        // Once the owner turns blockRooted off, «Проверить ещё раз» lifts the block.
        protect("{blockRooted: false}");
        SharedViewTest.tap(a, "Проверить ещё раз");
        Host.await("unblocked", () -> !SharedMode.showing());
    }

    @Test
    public void theOwnersRemoteWipeErasesThePhone() throws Exception {
        MainActivity a = SharedViewTest.picker();
        SharedViewTest.login(a, "3917");
        SharedViewTest.loggedIn();
        DeviceSite.wipe(DeviceKey.get(a), "lost");
        // Switching the member reloads the roster, which now answers 410.
        call(a, "/device", "ElletixShared", "switchUser");
        // After the 410, shared mode is off, the session cookie is gone, the WebView is on /login
        // and the reason appears as "device:" followed by the site's reason.
        Host.await("wiped", () -> !SharedMode.on(a) && !SharedMode.showing());
        assertEquals(null, SharedViewTest.session());
        assertEquals(Site.ORIGIN + "/login", a.getBridge().getWebView().getUrl());
        assertEquals("device:lost", call(a, "/settings/calls", "ElletixCalls", "status").getString("wipedReason"));
    }
}
