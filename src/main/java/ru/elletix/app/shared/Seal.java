/*
 * Seals a shared-device member's server token under the member's 4-digit PIN. seal() derives a key
 * from the PIN with a fresh salt through lock/Pin.derive (PBKDF2, Pin.ITER rounds) and encrypts the
 * token with AES-GCM, the member key going in as associated data, so a blob opens only with the
 * same PIN and for the same member. The blob is kept in DevStore, whose own Keystore layer binds it
 * to this device. vaultKey() turns the token into the member's 32-byte vault secret, b64url and
 * unb64url carry tokens and the device key as URL-safe Base64 without padding, and isSecret checks
 * the secret tail of a QR join link.
 */
package ru.elletix.app.shared;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.elletix.app.lock.Pin;

/**
 * Токен сотрудника под его ПИНом и производные от токена.
 *
 * Формат blob: [1 байт ver][4 байта число итераций][16 байт соль][12 байт IV][AES-GCM(токен, AAD)],
 * AAD — метка с ключом сотрудника: blob одного сотрудника не откроется под другим.
 */
final class Seal {
    private static final byte VER = 1;
    private static final int ITER_LEN = 4, SALT = 16, IV = 12, TAG = 16;
    private static final int HEAD = 1 + ITER_LEN + SALT + IV;
    /**
     * The QR secret is at least 16 random bytes (22 characters) and at most 64.
     */
    private static final int SECRET_MIN = 16, SECRET_MAX = 64;
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static final SecureRandom RND = new SecureRandom();

    private Seal() {}

    /** Ключ хранилища сотрудника из его токена: 32 байта, один токен — один ключ. */
    static byte[] vaultKey(byte[] token) throws Exception {
        // A labelled SHA-256 keeps the vault secret apart from the token itself, which also goes
        // to the server; the input array is left as it is.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update("klvault|member|v1|".getBytes(StandardCharsets.UTF_8));
        return md.digest(token);
    }

    private static byte[] aad(String memberKey) {
        return ("kl-seal|v1|" + memberKey).getBytes(StandardCharsets.UTF_8);
    }

    /** Запечатать токен под ПИН; pin и token не затираются — это делает вызывающий. */
    static byte[] seal(char[] pin, byte[] token, String memberKey) throws Exception {
        byte[] salt = new byte[SALT], iv = new byte[IV];
        RND.nextBytes(salt);
        RND.nextBytes(iv);
        byte[] k = Pin.derive(pin, salt, Pin.ITER);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG * 8, iv));
            c.updateAAD(aad(memberKey));
            byte[] ct = c.doFinal(token);
            // Example: a 32-byte token gives 1 + 4 + 16 + 12 + 48 = 81 bytes.
            return ByteBuffer.allocate(HEAD + ct.length).put(VER).putInt(Pin.ITER).put(salt).put(iv)
                    .put(ct).array();
        } finally {
            Arrays.fill(k, (byte) 0);
        }
    }

    /**
     * Токен из blob или null, если ПИН неверный (или blob выписан другому сотруднику). Битый blob —
     * исключение.
     */
    static byte[] open(char[] pin, byte[] blob, String memberKey) throws Exception {
        if (blob == null || blob.length < HEAD + TAG || blob[0] != VER) throw new IllegalArgumentException("blob");
        ByteBuffer b = ByteBuffer.wrap(blob);
        b.get();
        // The round count is read from the blob, so blobs sealed before a change of Pin.ITER still
        // open.
        int iter = b.getInt();
        if (iter < 1 || iter > 10_000_000) throw new IllegalArgumentException("iter");
        byte[] salt = new byte[SALT], iv = new byte[IV];
        b.get(salt).get(iv);
        byte[] k = Pin.derive(pin, salt, iter);
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(TAG * 8, iv));
            c.updateAAD(aad(memberKey));
            return c.doFinal(blob, HEAD, blob.length - HEAD);
        } catch (AEADBadTagException wrongPin) {
            return null;
        } finally {
            Arrays.fill(k, (byte) 0);
        }
    }

    /** URL-safe Base64 без '=' и переносов. */
    static String b64url(byte[] b) {
        return b == null ? "" : Base64.encodeToString(b, B64);
    }

    /** Обратное к b64url; null для пустой или неверной строки (в т. ч. с '+', '/' или '='). */
    static byte[] unb64url(String s) {
        // One leftover character (length % 4 == 1) can't come from any byte string.
        if (s == null || s.isEmpty() || s.length() % 4 == 1 || !s.matches("^[A-Za-z0-9_-]+$")) return null;
        try {
            return Base64.decode(s, B64);
        } catch (Exception e) {
            return null;
        }
    }

    /** Хвост ссылки из QR: секрет из 16–64 случайных байт в b64url. */
    static boolean isSecret(String s) {
        byte[] b = unb64url(s);
        return b != null && b.length >= SECRET_MIN && b.length <= SECRET_MAX;
    }
}
