/*
 * Handles a numeric PIN without storing the PIN itself. set() derives a PBKDF2-HMAC-SHA256 hash
 * with a fresh random salt and saves hash, salt, iteration count, length and time through
 * LockStore in one write. check() repeats the derivation with the stored salt and count and
 * compares the results. valid() and weak() only inspect a candidate and touch no state.
 */
package ru.elletix.app.lock;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** PIN 4–6 цифр, хранится как PBKDF2-HMAC-SHA256 с солью. */
public final class Pin {

    /**
     * The count is stored with each hash, so check() keeps working for a PIN set under a different
     * count.
     */
    public static final int ITER = 120_000;

    private Pin() {
    }

    static boolean valid(CharSequence pin) {
        if (pin == null || pin.length() < 4 || pin.length() > 6) return false;
        // Only ASCII '0' to '9' pass; other Unicode digits fail.
        for (int i = 0; i < pin.length(); i++) if (pin.charAt(i) < '0' || pin.charAt(i) > '9') return false;
        return true;
    }

    /** Все цифры одинаковые или идут подряд по возрастанию/убыванию. */
    static boolean weak(CharSequence pin) {
        boolean same = true, inc = true, dec = true;
        // Compares neighbouring digits: all 0 means same, all +1 ascending, all -1 descending.
        // "1234", "0000" and "9876" are weak and "1357" is not; there is no wraparound, so "8901"
        // is not weak.
        for (int i = 1; i < pin.length(); i++) {
            int d = pin.charAt(i) - pin.charAt(i - 1);
            if (d != 0) same = false;
            if (d != 1) inc = false;
            if (d != -1) dec = false;
        }
        return same || inc || dec;
    }

    public static byte[] derive(char[] pin, byte[] salt, int iter) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin, salt, iter, 256);
        try {
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return f.generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's password even when the derivation throws.
            spec.clearPassword();
        }
    }

    /** Заводит или меняет PIN. */
    static boolean set(Context ctx, char[] pin) {
        try {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            byte[] h = derive(pin, salt, ITER);
            LockStore.putAll(ctx,
                    "pinHash", Base64.encodeToString(h, Base64.NO_WRAP),
                    "pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP),
                    "pinIter", ITER,
                    "pinLen", pin.length,
                    "pinSetAt", System.currentTimeMillis());
            // Only the derived hash is zeroed here; the pin array stays with the caller.
            Arrays.fill(h, (byte) 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** PIN заведён, если сохранены и хэш, и соль. */
    static boolean has(Context ctx) {
        return !LockStore.str(ctx, "pinHash").isEmpty() && !LockStore.str(ctx, "pinSalt").isEmpty();
    }

    static int length(Context ctx) {
        int l = (int) LockStore.num(ctx, "pinLen");
        // A stored length outside 4 to 6, including a missing 0, is reported as 4.
        return l >= 4 && l <= 6 ? l : 4;
    }

    static boolean check(Context ctx, char[] pin) {
        try {
            String hs = LockStore.str(ctx, "pinHash"), sl = LockStore.str(ctx, "pinSalt");
            if (hs.isEmpty() || sl.isEmpty()) return false;
            int iter = (int) LockStore.num(ctx, "pinIter");
            byte[] h = Base64.decode(hs, Base64.NO_WRAP);
            // A missing or zero iteration count falls back to ITER.
            byte[] d = derive(pin, Base64.decode(sl, Base64.NO_WRAP), iter > 0 ? iter : ITER);
            // isEqual does not stop at the first differing byte, and arrays of different lengths
            // compare false.
            boolean ok = MessageDigest.isEqual(h, d);
            Arrays.fill(d, (byte) 0);
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    static void clear(Context ctx) {
        // Empty hash and salt make has() return false; the other keys in the store stay as they
        // are.
        LockStore.putAll(ctx, "pinHash", "", "pinSalt", "", "pinLen", 0, "pinSetAt", 0);
    }
}
