/*
 * Creates a 32-byte random device key once and keeps it on disk, wrapped by an AES-GCM key that
 * the Android Keystore holds under its own alias. get() obtains the wrapping key and tries to
 * unwrap key.bin. If that yields nothing, it creates a fresh random key, writes it through a
 * synced temp file and a rename, and reads it back to confirm before returning it. The encoded
 * result is cached for the process, and destroy() clears the cache, the file and the Keystore
 * entry together.
 */
package ru.elletix.app.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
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

/**
 * Ключ привязки к ЭТОМУ устройству.
 *
 * Клиент генерирует 32 случайных байта один раз, оборачивает их ключом Android Keystore
 * (StrongBox, где доступен) и хранит зашифрованный blob вне резервных копий.
 *
 * Реализация повторяет DevStore (AES-GCM, ключ Keystore, fsync плюс атомарный rename),
 * после записи blob читается обратно и сверяется. Отсутствие ключа здесь означает
 * первую установку, поэтому ключ создаётся тихо.
 */
public final class DeviceKey {
    static final String ALIAS = "kl_device_v1";

    private static final int IV = 12, TAG = 16;
    private static final int KEY_BYTES = 32;
    private static final byte VER = 1;
    private static final String KS = "AndroidKeyStore";

    /**
     * Encoded key kept for the process after the first successful get(); the raw bytes themselves
     * are zeroed.
     */
    private static String cached = null;

    private DeviceKey() {}

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        return ks;
    }

    private static SecretKey existing() throws Exception {
        KeyStore.Entry k = store().getEntry(ALIAS, null);
        return k instanceof KeyStore.SecretKeyEntry
                ? ((KeyStore.SecretKeyEntry) k).getSecretKey() : null;
    }

    private static SecretKey generate(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true);
        // StrongBox is requested only on API 28 and above, where the builder method exists.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KS);
        g.init(b.build());
        return g.generateKey();
    }

    /**
     * An existing Keystore key is reused so blobs written earlier stay readable; a key is
     * generated only when none exists.
     */
    private static SecretKey wrapKey(Context ctx) throws Exception {
        SecretKey k = existing();
        if (k != null) return k;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)) {
            // A failed StrongBox generation may leave an entry under ALIAS, so it is deleted
            // before the retry without StrongBox.
            try { return generate(true); } catch (Exception ignored) {
                // есть StrongBox, но не сошлось, падаем на обычный.
                try { store().deleteEntry(ALIAS); } catch (Exception e2) {}
            }
        }
        return generate(false);
    }

    private static File file(Context ctx) {
        File d = new File(ctx.getApplicationContext().getNoBackupFilesDir(), "device");
        if (!d.exists()) d.mkdirs();
        return new File(d, "key.bin");
    }

    private static byte[] aad() {
        return "vendor-device|v1".getBytes(StandardCharsets.UTF_8);
    }

    /** Читает blob; любая порча читается как «ключа нет», без падения. */
    private static byte[] readKey(Context ctx, SecretKey wrap) {
        File f = file(ctx);
        // A missing file is handled like a corrupt one: null makes get() generate a new key.
        if (!f.exists()) return null;
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(128);
            byte[] tmp = new byte[128];
            int n;
            while ((n = in.read(tmp)) > 0) {
                buf.write(tmp, 0, n);
                if (buf.size() > 1024) throw new IllegalArgumentException("size");
            }
            byte[] all = buf.toByteArray();
            // Exactly 61 bytes are accepted: 1 version + 12 IV + 32 key + 16 tag. Unlike in
            // DevStore a bad file is not deleted here; the next writeKey overwrites it.
            if (all.length != 1 + IV + KEY_BYTES + TAG || all[0] != VER) {
                throw new IllegalArgumentException("blob");
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, wrap, new GCMParameterSpec(128, all, 1, IV));
            c.updateAAD(aad());
            // Authentication fails if the wrapping key was regenerated, so a lost Keystore key
            // turns into null and then a new device key.
            byte[] plain = c.doFinal(all, 1 + IV, all.length - 1 - IV);
            return plain.length == KEY_BYTES ? plain : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeKey(Context ctx, SecretKey wrap, byte[] key) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, wrap);
        c.updateAAD(aad());
        byte[] ct = c.doFinal(key);
        byte[] iv = c.getIV();
        // The reader slices exactly 12 IV bytes, so any other IV length is refused before anything
        // reaches disk.
        if (iv == null || iv.length != IV) throw new IllegalStateException("iv");

        File f = file(ctx);
        File tmp = new File(f.getParentFile(), "key.bin.tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(VER);
            out.write(iv);
            out.write(ct);
            out.getFD().sync();
        }
        // The exception makes get() return null instead of handing out a key that was never
        // persisted.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IllegalStateException("rename");
        }
    }

    /**
     * Ключ устройства в base64-url. Null, если Keystore или хранение ключа
     * на этом устройстве не работает.
     */
    public static synchronized String get(Context ctx) {
        // Later calls skip the Keystore and disk work entirely.
        if (cached != null) return cached;
        try {
            Context a = ctx.getApplicationContext();
            SecretKey wrap = wrapKey(a);
            byte[] key = readKey(a, wrap);

            if (key == null) {
                key = new byte[KEY_BYTES];
                new SecureRandom().nextBytes(key);
                writeKey(a, wrap, key);
                // читаем назад, чтобы не опираться на ненадёжно сохранённый ключ.
                byte[] back = readKey(a, wrap);
                // A mismatch or unreadable write-back discards the new key and returns null, so a
                // caller never receives a key that can't be read again.
                boolean ok = back != null && Arrays.equals(back, key);
                if (back != null) Arrays.fill(back, (byte) 0);
                if (!ok) { Arrays.fill(key, (byte) 0); return null; }
            }
            // The raw bytes are zeroed right after encoding, leaving only the encoded string in
            // memory.
            cached = Seal.b64url(key);
            Arrays.fill(key, (byte) 0);
            return cached;
        } catch (Exception e) {
            return null;
        }
    }

    /** Удаляет ключ устройства: кэш, файл и ключ Keystore. */
    public static synchronized void destroy(Context ctx) {
        // All three are cleared, so the next get() builds a new key under a new wrapping key.
        cached = null;
        file(ctx).delete();
        try {
            KeyStore ks = store();
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
