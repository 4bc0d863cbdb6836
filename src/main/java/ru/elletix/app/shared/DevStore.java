/*
 * Keeps all device state as one JSON object in memory, loaded lazily from an encrypted file on
 * first access and written back whole after every change. get() fills the static cache once, and
 * putAll and putMember change that same cache and then call save(). save() re-encrypts the full
 * object with a fresh IV and swaps the file in through a temp file. All entry points that touch
 * the cache are synchronized on the class, so cache and file access are serialised. Server time is
 * recorded with elapsedRealtime and the boot count, so it can later be extrapolated without the
 * wall clock.
 */
package ru.elletix.app.shared;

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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Локальное хранилище состояния устройства в отдельной папке device/ (вне
 * резервных копий).
 *
 * Всё состояние лежит одним JSON-объектом, зашифрованным AES-256-GCM ключом
 * из Android Keystore.
 *
 * Формат .bin: [1 байт ver][12 байт IV][AES-GCM(данные, AAD)], запись через
 * временный файл + fsync + rename, чтобы не оставить наполовину записанный
 * state.bin.
 */
public final class DevStore {
    private static final String FILE = "state.bin";
    private static final String KS = "AndroidKeyStore";
    private static final String ALIAS = "kl_shared_v1";
    private static final String AAD = "vendor-device-state";
    private static final byte VER = 1;

    /**
     * Null means not yet loaded; after the first get() it always holds an object, and clear() sets
     * it to an empty object rather than null so the deleted file is not re-read.
     */
    private static JSONObject cache = null;

    private DevStore() {}

    /**
     * With create false a missing key yields null, so reading never creates a key that could not
     * decrypt an existing file.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(ALIAS, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        if (!create) return null;
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
        // Randomized encryption is required, so encryption must let the Keystore pick the IV;
        // write() therefore takes it from getIV() instead of supplying one.
        g.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return g.generateKey();
    }

    private static File file(Context ctx) {
        File d = new File(ctx.getApplicationContext().getNoBackupFilesDir(), "device");
        if (!d.exists()) d.mkdirs();
        return new File(d, FILE);
    }

    private static JSONObject read(Context ctx) {
        File f = file(ctx);
        if (!f.exists()) return new JSONObject();
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[4096];
            int n;
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
                // ограничение размера на случай аномального файла.
                if (buf.size() > 512 * 1024) throw new IllegalArgumentException("size");
            }
            byte[] all = buf.toByteArray();
            // 29 bytes is the minimum: 1 version byte, a 12-byte IV and the 16-byte GCM tag with
            // an empty payload; any other version byte is rejected.
            if (all.length < 1 + 12 + 16 || all[0] != VER) {
                throw new IllegalArgumentException("blob");
            }
            SecretKey k = key(false);
            if (k == null) throw new IllegalStateException("no key");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is sliced from bytes 1..12 of the blob, and the 128-bit tag length must match
            // the default used when writing.
            c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, all, 1, 12));
            c.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
            // Ciphertext plus tag starts at offset 13; a wrong key, wrong AAD or altered byte
            // makes doFinal throw.
            byte[] plain = c.doFinal(all, 13, all.length - 13);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // оборванный/битый файл — сброс, не падение.
            f.delete();
            return new JSONObject();
        }
    }

    /**
     * Always encrypts the whole object, so every save rewrites every key; errors are swallowed and
     * leave the previous file untouched.
     */
    private static void write(Context ctx, JSONObject state) {
        File f = file(ctx);
        File tmp = new File(f.getParentFile(), FILE + ".tmp");
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(true));
            c.updateAAD(AAD.getBytes(StandardCharsets.UTF_8));
            byte[] ct = c.doFinal(state.toString().getBytes(StandardCharsets.UTF_8));
            byte[] iv = c.getIV();
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(VER);
                out.write(iv);
                out.write(ct);
                // fsync до rename: обрыв питания посреди записи не оставит
                // частичный основной файл.
                out.getFD().sync();
            }
            // On a failed rename the temp file is removed and the old state.bin stays as it was.
            if (!tmp.renameTo(f)) tmp.delete();
        } catch (Exception e) {
            tmp.delete();
        }
    }

    /** Состояние из кэша, при первом обращении загружается с диска. */
    static synchronized JSONObject get(Context ctx) {
        // Returns the live cache itself, so a caller that mutates it changes shared state that the
        // next save() persists.
        if (cache == null) cache = read(ctx);
        return cache;
    }

    /** Запись кэша на диск. */
    static synchronized void save(Context ctx) {
        if (cache != null) write(ctx, cache);
    }

    public static synchronized long num(Context ctx, String key) {
        // Missing or non-numeric keys read as 0.
        return get(ctx).optLong(key, 0);
    }

    public static synchronized String str(Context ctx, String key) {
        // A value stored as null (JSONObject.NULL) reads as empty, like a missing key.
        JSONObject o = get(ctx);
        String v = o.isNull(key) ? "" : o.optString(key, "");
        return v == null ? "" : v;
    }

    public static synchronized boolean flag(Context ctx, String key) {
        return get(ctx).optBoolean(key, false);
    }

    /** Запись пачки пар ключ-значение с одним сохранением на диск. */
    public static synchronized void putAll(Context ctx, Object... kv) {
        JSONObject s = get(ctx);
        // Arguments alternate key, value: ("a", 1, "b", null) stores a=1 and b=JSONObject.NULL; a
        // trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            try {
                Object v = kv[i + 1];
                // A non-String key fails the cast and only that pair is skipped.
                s.put((String) kv[i], v == null ? JSONObject.NULL : v);
            } catch (Exception ignored) {}
        }
        // One disk write for the whole batch, even if every pair was skipped.
        save(ctx);
    }

    /** Запись одного участника из "members" (копия) или null. */
    static synchronized JSONObject member(Context ctx, String memberKey) {
        JSONObject ms = get(ctx).optJSONObject("members");
        // глубокая копия: вызывающий не должен портить общий кэш.
        JSONObject p = (ms != null) ? ms.optJSONObject(memberKey) : null;
        // The copy is made by serialising and reparsing, so nested objects are detached as well; a
        // parse failure returns null like a missing member.
        try { return (p != null) ? new JSONObject(p.toString()) : null; }
        catch (Exception e) { return null; }
    }

    /**
     * A null pinState deletes the member's entry; otherwise the given object replaces any previous
     * one, and the members map is created on first use.
     */
    static synchronized void putMember(Context ctx, String memberKey, JSONObject pinState) {
        try {
            JSONObject s = get(ctx);
            JSONObject ms = s.optJSONObject("members");
            if (ms == null) { ms = new JSONObject(); s.put("members", ms); }
            if (pinState == null) ms.remove(memberKey);
            else ms.put(memberKey, pinState);
        } catch (Exception ignored) {}
        // Saves even if the update threw, rewriting the unchanged cache.
        save(ctx);
    }

    /** Копия всех записей участников. */
    static synchronized JSONObject members(Context ctx) {
        JSONObject ms = get(ctx).optJSONObject("members");
        try { return (ms != null) ? new JSONObject(ms.toString()) : new JSONObject(); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Сброс состояния: кэш, файл и ключ Keystore. */
    public static synchronized void clear(Context ctx) {
        cache = new JSONObject();
        file(ctx).delete();
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            // Without the Keystore key any leftover state file can no longer be decrypted; the
            // next write() generates a new key.
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    // номер загрузки: elapsedRealtime сравним только в пределах одной загрузки.
    static int bootCount(Context ctx) {
        try {
            // Gives -1 when the setting is unavailable; two -1 readings compare equal in
            // serverNow.
            return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception e) { return -1; }
    }
    static long elapsed() { return SystemClock.elapsedRealtime(); }

    /** Фиксация серверного времени вместе с elapsedRealtime и номером загрузки. */
    static void serverTime(Context ctx, long serverMs) {
        if (serverMs <= 0) return;
        putAll(ctx, "srvMs", serverMs, "srvEl", elapsed(), "srvBoot", bootCount(ctx));
    }

    /** "Сейчас" по серверу, отсчитанное по elapsedRealtime; -1, если неизвестно. */
    static long serverNow(Context ctx) {
        long srvMs = num(ctx, "srvMs"), srvEl = num(ctx, "srvEl");
        int boot = (int) num(ctx, "srvBoot");
        long now = elapsed();
        // Unknown time, an elapsed counter below the recorded one, or a different boot gives -1,
        // since elapsedRealtime restarts from zero on reboot.
        if (srvMs <= 0 || now < srvEl || boot != bootCount(ctx)) return -1;
        // Example: srvMs 1,000,000 recorded at srvEl 5,000; with now 8,000 in the same boot the
        // result is 1,003,000.
        return srvMs + (now - srvEl);
    }
}
