/*
 * Keeps all lock state as one JSON object, encrypted with AES-GCM under an Android Keystore key
 * and stored in a file in the app's no-backup directory. get() reads and decrypts it once into a
 * static cache. The put methods change that cache and write the whole object back, and
 * synchronized static methods serialise access to it. A file that cannot be read or decrypted is
 * deleted and treated as empty, so every setting falls back to its default.
 */
package ru.elletix.app.lock;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Состояние лежит в no_backup/lock/ приложения.
 * Всё шифруется AES-GCM ключом из Android Keystore; при ошибке чтения файл удаляется.
 */
final class LockStore {

    private static final String ALIAS = "kl_lock_v1";
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String FILE = "state.bin";
    private static final byte FORMAT_VERSION = 1;
    /**
     * Shared by all callers once loaded and read from disk only while null, so changes made to the
     * file outside this class are not seen.
     */
    private static JSONObject cache;

    private LockStore() {
    }

    /**
     * Reads pass create false so a missing key is never replaced by a fresh one that could not
     * decrypt the old file; writes pass true.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The AndroidKeyStore must be loaded with null before entries can be looked up.
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        if (!create) return null;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
        // Because randomized encryption is required, the keystore chooses the IV, so write() takes
        // it from getIV() instead of supplying one.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return g.generateKey();
    }

    private static File file(Context c) {
        File d = new File(c.getApplicationContext().getNoBackupFilesDir(), "lock");
        if (!d.exists()) d.mkdirs();
        return new File(d, FILE);
    }

    private static JSONObject read(Context ctx) {
        File f = file(ctx);
        if (!f.exists()) return new JSONObject();
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            byte[] b = bo.toByteArray();
            // Layout: 1 version byte, a 12-byte IV, then the ciphertext with a 16-byte tag. An
            // empty ciphertext gives 1 + 12 + 16 = 29 bytes, so any shorter file is rejected.
            if (b.length < 29 || b[0] != FORMAT_VERSION) throw new IllegalArgumentException("blob");
            SecretKey k = key(false);
            if (k == null) throw new IllegalStateException("no key");
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; bytes 1 to 12 hold the IV.
            ci.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, Arrays.copyOfRange(b, 1, 13)));
            // write() binds the same associated data, and any mismatch makes doFinal fail its tag
            // check.
            ci.updateAAD("cabinet-lock-state".getBytes(StandardCharsets.UTF_8));
            byte[] p = ci.doFinal(b, 13, b.length - 13);
            return new JSONObject(new String(p, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure deletes the file, so a damaged file or a lost key resets the state to
            // empty instead of failing on every read.
            f.delete();
            return new JSONObject();
        }
    }

    private static boolean write(Context ctx, JSONObject o) {
        File f = file(ctx);
        File tmp = new File(f.getParentFile(), FILE + ".tmp");
        try {
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.ENCRYPT_MODE, key(true));
            ci.updateAAD("cabinet-lock-state".getBytes(StandardCharsets.UTF_8));
            byte[] ct = ci.doFinal(o.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = ci.getIV();
            // The temp file is written and synced before the rename, so a crash mid-write leaves
            // the previous file in place.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(new byte[]{FORMAT_VERSION});
                out.write(iv);
                out.write(ct);
                out.getFD().sync();
            }
            return tmp.renameTo(f);
        } catch (Exception e) {
            tmp.delete();
            return false;
        }
    }

    static synchronized JSONObject get(Context ctx) {
        // The first access decrypts from disk; later calls return the same object, which callers
        // share and may change.
        if (cache == null) cache = read(ctx);
        return cache;
    }

    static synchronized void save(Context ctx) {
        // Nothing is written when nothing was loaded yet.
        if (cache != null) write(ctx, cache);
    }

    static synchronized long num(Context ctx, String key) {
        // Missing keys read as 0, which callers treat as unset.
        return get(ctx).optLong(key, 0L);
    }

    static synchronized String str(Context ctx, String key) {
        // A value cleared by put(key, null) is JSON null and reads as empty, like a missing key.
        JSONObject o = get(ctx);
        String s = o.isNull(key) ? "" : o.optString(key, "");
        return s == null ? "" : s;
    }

    static synchronized boolean flag(Context ctx, String key) {
        return get(ctx).optBoolean(key, false);
    }

    /**
     * Every put re-encrypts and rewrites the whole object; a null value is stored as JSON null, so
     * the key stays present.
     */
    static synchronized void put(Context ctx, String key, Object val) {
        try {
            get(ctx).put(key, val == null ? JSONObject.NULL : val);
        } catch (Exception ignored) {
        }
        save(ctx);
    }

    static synchronized void putAll(Context ctx, Object... kv) {
        JSONObject o = get(ctx);
        // Arguments alternate key and value, and all pairs are saved in one write. An odd last
        // argument has no pair and is skipped, e.g. five arguments store pairs 0–1 and 2–3, and a
        // non-String key throws inside the try, so only that pair is dropped.
        for (int i = 0; i + 1 < kv.length; i += 2)
            try {
                o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
            } catch (Exception ignored) {
            }
        save(ctx);
    }

    /** Сброс всего, кроме installId. */
    static synchronized void resetProtection(Context ctx) {
        String iid = get(ctx).optString("installId", "");
        // A new cache object drops every other key, including the PIN and all settings.
        cache = new JSONObject();
        try {
            if (!iid.isEmpty()) cache.put("installId", iid);
        } catch (Exception ignored) {
        }
        save(ctx);
    }

    static synchronized String installId(Context ctx) {
        String v = get(ctx).optString("installId", "");
        // A fresh id is 16 random bytes written as 32 hex characters; a stored value shorter than
        // 32 is replaced.
        if (v.length() >= 32) return v;
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        put(ctx, "installId", s.toString());
        return s.toString();
    }

    /** -1 если прочитать не вышло. */
    static int bootCount(Context ctx) {
        try {
            // -1 is both the default for a missing setting and the result on failure.
            return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception e) {
            return -1;
        }
    }

    static long elapsed() {
        // Milliseconds since boot, counting sleep and not moved by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }
}
