/*
 * Tests for the KlVault plugin called from the "/clients" page. Before each test the Keystore
 * provider is registered with its KEYS cleared, and after each test it is removed again, so keys
 * never carry over between tests. call() returns the data object on success and the error object
 * otherwise, so asserts read key or code directly. One test covers per-uid keys, drop and destroy
 * on a personal phone; the other covers locking and the PIN login on a shared phone.
 */
package ru.elletix.app.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elletix.app.Host;
import ru.elletix.app.MainActivity;
import ru.elletix.app.shared.SharedMode;
import ru.elletix.app.shared.SharedViewTest;
import ru.elletix.stub.Keystore;

/** The KlVault plugin as the cabinet page calls it, on a personal and on a shared phone. */
@RunWith(RobolectricTestRunner.class)
public class VaultPluginTest {
    @Before
    public void keystore() {
        Keystore.KEYS.clear();
        Security.addProvider(new Keystore());
    }

    @After
    public void noKeystore() {
        // Security.addProvider does nothing for a name already registered, so without this removal
        // the next test would keep the old provider instance.
        Security.removeProvider("AndroidKeyStore");
    }

    static JSONObject call(MainActivity a, String method, String uid) throws Exception {
        JSONObject r = Host.call(a, "/clients", "KlVault", method, uid == null ? null : new JSONObject().put("uid", uid));
        // A failed call yields the error object, which is why callers read "code" from it.
        return r.optBoolean("success") ? r.getJSONObject("data") : r.getJSONObject("error");
    }

    static final String U1 = "vault_0123456789abcdef", U2 = "vault_fedcba9876543210";

    @Test
    public void keysPerUidOnAPersonalPhone() throws Exception {
        SharedViewTest.reset();
        MainActivity a = Host.start();
        assertFalse(call(a, "status", null).getBoolean("hasKey"));
        String k1 = call(a, "key", U1).getString("key");
        // The same uid always gets the same key, and a different uid gets a different key.
        assertEquals(k1, call(a, "key", U1).getString("key"));
        assertNotEquals(k1, call(a, "key", U2).getString("key"));
        assertEquals(2, call(a, "status", null).getInt("keys"));
        // A uid without the vault_ form of U1 and U2 is refused as bad_uid.
        assertEquals("bad_uid", call(a, "key", "short").getString("code"));

        call(a, "drop", U1);
        // Once a key is dropped, asking for it again gives a new key.
        assertNotEquals(k1, call(a, "key", U1).getString("key"));
        call(a, "destroy", null);
        JSONObject st = call(a, "status", null);
        assertFalse(st.getBoolean("hasKey"));
        assertEquals(0, st.getInt("keys"));
    }

    @Test
    public void onASharedPhoneOnlyTheLoggedInMemberGetsHerKey() throws Exception {
        MainActivity a = SharedViewTest.picker();
        // Before any member logs in, the plugin answers locked instead of giving a key.
        assertEquals("locked", call(a, "key", U1).getString("code"));
        SharedViewTest.login(a, "3917");
        Host.await("logged in", () -> !SharedMode.showing());
        String k = call(a, "key", U1).getString("key");
        // On a shared phone destroy reports kept, and the key below is still the same after
        // switching user.
        assertTrue(call(a, "destroy", null).getBoolean("kept"));

        // switchUser brings back the member picker, and the key is locked again until the next
        // login.
        Host.call(a, "/device", "ElletixShared", "switchUser", null);
        SharedViewTest.await(a, "Кто работает?");
        assertEquals("locked", call(a, "key", U1).getString("code"));
        SharedViewTest.login(a, "3917");
        Host.await("logged in", () -> !SharedMode.showing());
        // The same PIN opens the same token, and the same token gives the same vault key.
        assertEquals(k, call(a, "key", U1).getString("key"));
    }
}
