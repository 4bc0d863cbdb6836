/*
 * Encrypts strings and files with an AES-256-GCM key kept under a fixed alias in the Android
 * Keystore. seal and open define the blob format and bind each blob to a label passed as
 * associated data. The string helpers wrap them in Base64 and turn failures into null, and the
 * file helpers use "file:" plus the file name as the label. Only encryption creates the key, so
 * decryption fails once destroy has removed it. The synchronized static methods share the class
 * lock, which serializes key creation and file access within the process.
 */
package ru.elletix.app.calls;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Шифр-хранилище на Android Keystore (AES-GCM): строки и файлы в noBackupFilesDir.
 *
 * <p>AAD-метка привязывает шифртекст к назначению (имя ключа/файла), чтобы валидный пакет нельзя
 * было подменить местами.</p>
 */
final class Vault {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "kl_calls_v1";
    /**
     * Format byte written first in every blob; open rejects any other value before it touches the
     * key.
     */
    private static final byte VER = 1;

    private Vault() {}

    private static synchronized SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Keystore must be loaded before use; load(null) opens the system store with no stream
        // or password.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        // Lookup-only callers get null instead of a new key, so decryption never replaces a
        // missing key.
        if (!create) return null;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // Randomized encryption is required, so the Keystore picks the IV at encrypt time, and
        // seal reads it back with getIV instead of supplying one.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return g.generateKey();
    }

    /** [VER][iv:12][ct+tag]. */
    static byte[] seal(byte[] plain, String aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key(true));
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] ct = c.doFinal(plain);
        byte[] iv = c.getIV();
        // The layout is version, then IV, then ciphertext with the 16-byte GCM tag appended: a
        // 10-byte plaintext with a 12-byte IV gives 1 + 12 + 26 = 39 bytes.
        byte[] out = new byte[1 + iv.length + ct.length];
        out[0] = VER;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(ct, 0, out, 1 + iv.length, ct.length);
        return out;
    }

    static byte[] open(byte[] blob, String aad) throws Exception {
        // 29 bytes is the smallest valid blob: the version byte, a 12-byte IV and a 16-byte tag
        // over empty plaintext.
        if (blob == null || blob.length < 1 + 12 + 16 || blob[0] != VER) {
            throw new IllegalArgumentException("blob");
        }
        SecretKey k = key(false);
        if (k == null) throw new IllegalStateException("no key");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // Bytes 1 to 12 are read as the IV, and a 128-bit tag length is assumed.
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
        // A label that differs from the one given to seal makes doFinal fail the tag check, so a
        // blob cannot be swapped into another slot.
        c.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return c.doFinal(blob, 13, blob.length - 13);
    }

    static String sealString(String plain, String aad) {
        try {
            // Any failure, including key creation or a null input, yields null rather than an
            // exception.
            return Base64.encodeToString(seal(plain.getBytes(StandardCharsets.UTF_8), aad), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** null — если вход null или расшифровать не удалось. */
    static String openString(String b64, String aad) {
        if (b64 == null) return null;
        try {
            return new String(open(Base64.decode(b64, Base64.NO_WRAP), aad), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------- файлы в noBackupFilesDir/calls ---------- */

    private static File dir(Context c) {
        // Files under noBackupFilesDir are left out of automatic backups; the result of mkdirs is
        // not checked, so a failure shows up later as a write or read error.
        File d = new File(c.getNoBackupFilesDir(), "calls");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Атомарная шифрованная запись (tmp → rename). */
    static synchronized boolean writeFile(Context ctx, String name, byte[] plain) {
        File d = dir(ctx);
        File tmp = new File(d, name + ".tmp"), real = new File(d, name);
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            // The "file:" + name label ties the content to this file name, so a file renamed on
            // disk no longer decrypts.
            os.write(seal(plain, "file:" + name));
            // The sync comes before the rename, so the real file is replaced only by fully written
            // data, and a failed write leaves the previous file untouched.
            os.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
        // Returns the rename result, so true means the new content is in place.
        return tmp.renameTo(real);
    }

    /** null — файла нет или он нечитаем (нечитаемый файл удаляется). */
    static synchronized byte[] readFile(Context ctx, String name) {
        File f = new File(dir(ctx), name);
        if (!f.exists()) return null;
        try (InputStream is = new FileInputStream(f)) {
            // The initial buffer is sized to the file but capped at 32 MiB (32 << 20); larger
            // files still read fully as the buffer grows.
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.min(f.length(), 32 << 20));
            byte[] b = new byte[16384];
            for (int n; (n = is.read(b)) > 0; ) bo.write(b, 0, n);
            return open(bo.toByteArray(), "file:" + name);
        } catch (Exception e) {
            // Any read or decrypt failure, such as a wrong label or a key removed by destroy,
            // deletes the file, so the next read treats it as absent.
            f.delete();
            return null;
        }
    }

    static synchronized void deleteFile(Context ctx, String name) {
        new File(dir(ctx), name).delete();
    }

    /** Стереть все файлы хранилища и ключ из Keystore. */
    static synchronized void destroy(Context ctx) {
        // Files are removed first, then the key; later seals create a fresh key, and any blob
        // sealed with the old key can no longer be opened.
        File[] fs = dir(ctx).listFiles();
        if (fs != null) for (File f : fs) f.delete();
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
