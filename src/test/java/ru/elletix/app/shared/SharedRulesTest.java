/*
 * Unit tests of shared mode's pure rules, run without any screen: how SharedRules.classify maps a
 * response's HTTP status, ok flag and error code to an Act, how the user agent gets and loses the
 * shared mark, how Pauses.pauseMs grows with failed PINs, how Seal seals a token under a PIN and
 * member id, derives a vault key and encodes url-safe base64, and which build facts
 * RootRules.rooted counts as root.
 */
package ru.elletix.app.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.elletix.app.shared.SharedRules.Act;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {
    @Test
    public void classifiesTheSharedCallOutcomes() {
        // Status 0, meaning no response at all, is OFFLINE.
        assertEquals(Act.OFFLINE, SharedRules.classify(0, false, null));
        // A 200 is OK only when the ok flag is true; otherwise it is BAD.
        assertEquals(Act.OK, SharedRules.classify(200, true, null));
        assertEquals(Act.BAD, SharedRules.classify(200, false, null));
        // 410 is WIPE whatever the error code, even "self_only".
        assertEquals(Act.WIPE, SharedRules.classify(410, false, "self_only"));
        // 423 splits by code: no code means PAUSED, "self_only" means SELF_ONLY.
        assertEquals(Act.PAUSED, SharedRules.classify(423, false, null));
        assertEquals(Act.SELF_ONLY, SharedRules.classify(423, false, "self_only"));
        // 401 is BAD_TOKEN only with the "bad_token" code; without it the result is BAD.
        assertEquals(Act.BAD_TOKEN, SharedRules.classify(401, false, "bad_token"));
        assertEquals(Act.BAD, SharedRules.classify(401, false, null));
        // An empty code leaves 404, 429 and 503 to their own kinds.
        assertEquals(Act.NOT_FOUND, SharedRules.classify(404, false, ""));
        assertEquals(Act.RATE, SharedRules.classify(429, false, ""));
        assertEquals(Act.TEMPORARY, SharedRules.classify(503, false, ""));
    }

    @Test
    public void theSharedMarkGoesInAndOutOfTheAppsBrackets() {
        // The mark goes inside the app's own brackets, "(android" becoming "(android; shared)",
        // and removing it gives back the exact input.
        String ua = "Mozilla/5.0 (Linux) ElletixApp/1.2.7 (android) model/Pixel";
        String shared = SharedRules.uaShared(ua, true);
        assertEquals("Mozilla/5.0 (Linux) ElletixApp/1.2.7 (android; shared) model/Pixel", shared);
        assertTrue(SharedRules.uaIsShared(shared));
        assertEquals(ua, SharedRules.uaShared(shared, false));
    }

    @Test
    public void pausesGrowFromTheFifthFailAndStopAtFifteenMinutes() {
        // Four fails cost nothing, five give 30 s, seven give 300 s, and by nineteen the pause is
        // held at MAX_PAUSE_MS (fifteen minutes, per the test's name).
        assertEquals(0, Pauses.pauseMs(4));
        assertEquals(30_000, Pauses.pauseMs(5));
        assertEquals(300_000, Pauses.pauseMs(7));
        assertEquals(Pauses.MAX_PAUSE_MS, Pauses.pauseMs(19));
    }

    @Test
    public void theTokenOpensOnlyWithItsPinAndMember() throws Exception {
        byte[] token = new byte[32];
        Arrays.fill(token, (byte) 7);
        char[] pin = "3917".toCharArray();
        // Seals a 32-byte token under PIN 3917 for member m_anna; opening needs both the same PIN
        // and the same member id, or returns null.
        byte[] blob = Seal.seal(pin, token, "m_anna");
        // The caller zeroes its own arrays; sealing must leave them intact.
        assertArrayEquals("3917".toCharArray(), pin);
        assertEquals(7, token[31]);
        assertArrayEquals(token, Seal.open("3917".toCharArray(), blob, "m_anna"));
        assertNull(Seal.open("3918".toCharArray(), blob, "m_anna"));
        assertNull(Seal.open("3917".toCharArray(), blob, "m_olga"));
        // Each seal has its own salt, so equal PINs and tokens never give equal blobs.
        assertFalse(Arrays.equals(blob, Seal.seal(pin, token, "m_anna")));

        // The vault key is 32 bytes, depends only on the token's content (a clone gives the same
        // key), differs from the token and changes when one token byte changes.
        byte[] vk = Seal.vaultKey(token);
        assertEquals(32, vk.length);
        assertArrayEquals(vk, Seal.vaultKey(token.clone()));
        assertFalse(Arrays.equals(vk, token));
        token[0] = 8;
        assertFalse(Arrays.equals(vk, Seal.vaultKey(token)));
    }

    @Test
    public void tokensTravelAsUrlSafeBase64WithoutPadding() {
        // 0xfb 0xff 0x3e 0x01 encode to "-_8-AQ": '-' and '_' replace '+' and '/', and the "=="
        // padding is left off.
        byte[] b = {(byte) 0xfb, (byte) 0xff, 0x3e, 0x01};
        assertEquals("-_8-AQ", Seal.b64url(b));
        assertArrayEquals(b, Seal.unb64url("-_8-AQ"));
        // Rejected inputs: null, empty, the standard alphabet, padding, a five-character tail that
        // cannot hold whole bytes, and a space.
        for (String bad : new String[] {null, "", "+/8+AQ", "-_8-AQ==", "-_8-A", "a b"})
            assertNull(bad, Seal.unb64url(bad));
        // The QR link tail is a secret of at least 16 random bytes.
        assertTrue(Seal.isSecret(Seal.b64url(new byte[32])));
        assertFalse(Seal.isSecret(Seal.b64url(new byte[8])));
        assertFalse(Seal.isSecret(""));
        assertFalse(Seal.isSecret("not a secret!"));
    }

    @Test
    public void rootIsSuTestKeysOrARootAdbBuild() {
        // With release keys and no su, "0","1" and "1","1" in the last two arguments are not root,
        // while "1","0" is; nulls are not root either.
        assertFalse(RootRules.rooted("release-keys", false, "0", "1"));
        assertFalse(RootRules.rooted(null, false, null, null));
        assertFalse(RootRules.rooted("release-keys", false, "1", "1"));
        // Finding su (the second argument true) or test-keys is root on its own.
        assertTrue(RootRules.rooted("release-keys", true, "0", "1"));
        assertTrue(RootRules.rooted("test-keys", false, "0", "1"));
        assertTrue(RootRules.rooted("release-keys", false, "1", "0"));
        // The su search paths include /system/xbin/su.
        assertTrue(Arrays.asList(RootRules.PATHS).contains("/system/xbin/su"));
    }
}
