package ru.elletix.app.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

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

/** J10: the KlVault plugin as the cabinet page calls it, on a personal and on a shared phone. */
@RunWith(RobolectricTestRunner.class)
public class VaultPluginTest {
    /**
     * The phone's Keystore, which the host (Robolectric) lacks: AES keys kept in memory under their
     * alias, enough for VaultKeys, DeviceKey and DevStore.
     */
    public static final class Keystore extends Provider {
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public Keystore() {
            super("AndroidKeyStore", "1.0", "test Keystore");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Gen.class.getName());
        }

        public static final class Store extends KeyStoreSpi {
            @Override public KeyStore.Entry engineGetEntry(String a, KeyStore.ProtectionParameter p) {
                Key k = KEYS.get(a);
                return k == null ? null : new KeyStore.SecretKeyEntry((SecretKey) k);
            }
            @Override public Key engineGetKey(String a, char[] p) { return KEYS.get(a); }
            @Override public Certificate[] engineGetCertificateChain(String a) { return null; }
            @Override public Certificate engineGetCertificate(String a) { return null; }
            @Override public Date engineGetCreationDate(String a) { return new Date(); }
            @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { KEYS.put(a, k); }
            @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String a) { KEYS.remove(a); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public boolean engineContainsAlias(String a) { return KEYS.containsKey(a); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String a) { return KEYS.containsKey(a); }
            @Override public boolean engineIsCertificateEntry(String a) { return false; }
            @Override public String engineGetCertificateAlias(Certificate c) { return null; }
            @Override public void engineStore(java.io.OutputStream o, char[] p) { }
            @Override public void engineLoad(java.io.InputStream i, char[] p) { }
        }

        public static final class Gen extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(SecureRandom r) { }
            @Override protected void engineInit(int size, SecureRandom r) { }
            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
                try {   // android.security.keystore.KeyGenParameterSpec, loaded by the test's sandbox
                    alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }
            @Override protected SecretKey engineGenerateKey() {
                byte[] b = new byte[32];
                new SecureRandom().nextBytes(b);
                SecretKey k = new SecretKeySpec(b, "AES");
                KEYS.put(alias, k);
                return k;
            }
        }
    }

    @Before
    public void keystore() {
        Keystore.KEYS.clear();
        Security.addProvider(new Keystore());
    }

    @After
    public void noKeystore() {
        Security.removeProvider("AndroidKeyStore");
    }

    static JSONObject call(MainActivity a, String method, String uid) throws Exception {
        JSONObject r = Host.call(a, "/clients", "KlVault", method, uid == null ? null : new JSONObject().put("uid", uid));
        return r.optBoolean("success") ? r.getJSONObject("data") : r.getJSONObject("error");
    }

    static final String U1 = "vault_0123456789abcdef", U2 = "vault_fedcba9876543210";

    @Test
    public void keysPerUidOnAPersonalPhone() throws Exception {
        SharedViewTest.reset();
        MainActivity a = Host.start();
        assertFalse(call(a, "status", null).getBoolean("hasKey"));
        String k1 = call(a, "key", U1).getString("key");
        assertEquals(k1, call(a, "key", U1).getString("key"));
        assertNotEquals(k1, call(a, "key", U2).getString("key"));
        assertEquals(2, call(a, "status", null).getInt("keys"));
        assertEquals("bad_uid", call(a, "key", "short").getString("code"));

        call(a, "drop", U1);
        assertNotEquals(k1, call(a, "key", U1).getString("key"));
        call(a, "destroy", null);
        JSONObject st = call(a, "status", null);
        assertFalse(st.getBoolean("hasKey"));
        assertEquals(0, st.getInt("keys"));
    }

    @Test
    public void onASharedPhoneOnlyTheLoggedInMemberGetsHerKey() throws Exception {
        MainActivity a = SharedViewTest.picker();
        assertEquals("locked", call(a, "key", U1).getString("code"));
        SharedViewTest.login(a, "3917");
        Host.await("logged in", () -> !SharedMode.showing());
        String k = call(a, "key", U1).getString("key");
        assertTrue(call(a, "destroy", null).getBoolean("kept"));

        Host.call(a, "/device", "ElletixShared", "switchUser", null);
        SharedViewTest.await(a, "Кто работает?");
        assertEquals("locked", call(a, "key", U1).getString("code"));
        SharedViewTest.login(a, "3917");
        Host.await("logged in", () -> !SharedMode.showing());
        // The same PIN opens the same token, and the same token gives the same vault key.
        assertEquals(k, call(a, "key", U1).getString("key"));
    }
}
