package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elletix.app.Host;
import ru.elletix.stub.CallsSite;
import ru.elletix.stub.Site;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Test
    public void callsReachTheSiteWithTheSessionCookieAndTheDeviceToken() throws Exception {
        Site site = Host.site();
        Context c = Rig.fresh();
        assertEquals(Boolean.FALSE, Api.hasSession());
        CookieManager.getInstance().setCookie(Site.ORIGIN, "slot_session=" + site.login("anna"));
        Api.Res r = Api.call(c, "POST", "register", new JSONObject().put("label", "Ресепшн"), 20000);
        assertEquals(200, r.code);
        String token = r.json.getString("deviceToken");
        assertEquals(token, CallsSite.token("anna"));
        assertEquals("Ресепшн", CallsSite.device(token).getString("label"));

        CallsSite.client("79123456789", "Анна");
        assertEquals(401, Api.call(c, "GET", "numbers?since=&scope=all", null, 20000).code);
        Store.setToken(c, token);
        r = Api.call(c, "GET", "numbers?since=&scope=all", null, 20000);
        assertEquals("Анна", r.json.getJSONArray("items").getJSONObject(0).getString("name"));
        assertTrue(Store.num(c, "serverOkAt", 0) > 0);
        // a path under /api/app/ goes to the host, not under BASE
        assertTrue(Api.call(c, "POST", "/api/app/sms/status", new JSONObject().put("smsCapable", true), 20000).ok());
        assertTrue(CallsSite.smsStatus(token).getBoolean("smsCapable"));
    }
}
