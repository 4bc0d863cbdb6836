/*
 * Keeps one random 32-byte vault key per uid in a file, sealed by a single AES-256-GCM wrap key
 * that lives in AndroidKeyStore under ALIAS. key() opens the uid's file if it can. If the file is
 * missing or fails to open, it makes a new key, seals it, proves the seal can be opened again, and
 * writes the file atomically. In v1 the key is sealed directly by the wrap key. In v2 the key is
 * first sealed under a 32-byte inner secret from the caller, and that 60-byte blob is then
 * wrapped. Losing the wrap key makes every file useless, so all of them are deleted. The methods
 * that touch files or the Keystore are static synchronized, so they never interleave.
 */
package ru.elletix.app.vault;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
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
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Аппаратное хранение ключей хранилища.
 *
 * Ключ хранилища (32 байта) запечатывается wrap-ключом из AndroidKeyStore (StrongBox, когда есть;
 * иначе TEE). На диске лежит только обёрнутый ключ: версия + IV + шифртекст с тегом, AAD привязан к uid.
 *
 * Если wrap-ключа нет, старые файлы удаляются и создаётся новый wrap-ключ.
 *
 * Формат v2: ключ сначала запечатывается внутренним секретом клиента, и уже этот blob
 * оборачивается wrap-ключом: [ver][iv][AES-GCM_aad2(uid)([iv][AES-GCM(ключ)])].
 */
public final class VaultKeys {

    private VaultKeys() {}

    /**
     * Every uid shares this one Keystore entry. Deleting it, as destroy() does, cuts off every
     * stored key at once.
     */
    static final String ALIAS = "kl_vault_wrap_v1";
    private static final String DIR_NAME = "klvault";
    private static final String FILE_EXT = ".k";
    private static final byte VERSION_1 = 1;
    /** v2: внешний слой поверх blob, запечатанного внутренним секретом клиента. */
    private static final byte VERSION_2 = 2;
    /** Внутренний blob: [iv][шифртекст 32 + тег 16]. */
    private static final int INNER_LEN = 60;
    private static final int IV_LEN = 12;
    private static final int TAG_LEN = 16;
    private static final int KEY_BYTES = 32;
    /** Идентификатор хранилища: 16–64 символа base64url. */
    static final Pattern UID_RE = Pattern.compile("^[A-Za-z0-9_-]{16,64}$");
    /**
     * Makes the vault keys and the inner-layer IVs. The outer IV is chosen by the Keystore cipher
     * itself.
     */
    private static final SecureRandom RND = new SecureRandom();

    static boolean validUid(String u) {
        return u != null && UID_RE.matcher(u).matches();
    }

    /**
     * AndroidKeyStore has no backing stream, so load(null) is the required way to initialise it.
     */
    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /**
     * Gives null both when the alias is absent and when it holds something other than a secret
     * key. wrapKey then decides whether to create one.
     */
    private static SecretKey existing() throws Exception {
        KeyStore.Entry e = store().getEntry(ALIAS, null);
        return (e instanceof KeyStore.SecretKeyEntry) ? ((KeyStore.SecretKeyEntry) e).getSecretKey() : null;
    }

    /**
     * setRandomizedEncryptionRequired makes the Keystore choose every encryption IV. That is why
     * wrapAs reads c.getIV() and never passes an IV of its own.
     */
    private static SecretKey generate(boolean strongBox) throws Exception {
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true);
        // StrongBox can only be requested from API 28. On older devices this builds a normal TEE
        // or software key.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setIsStrongBoxBacked(true);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(b.build());
        return g.generateKey();
    }

    private static boolean strongBoxPresent(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }

    /** Найти wrap-ключ; создать его — только если createOK. */
    private static SecretKey wrapKey(Context ctx, boolean createOK) throws Exception {
        SecretKey k = existing();
        if (k != null || !createOK) return k;
        // If the StrongBox attempt fails, the partial entry is removed, and generation falls
        // through to a normal key under the same alias.
        if (strongBoxPresent(ctx)) {
            try { return generate(true); }
            catch (Exception e) {
                // StrongBox не сработал → удаляем возможный частичный ключ и создаём обычный.
                try { store().deleteEntry(ALIAS); } catch (Exception ignored) {}
            }
        }
        return generate(false);
    }

    private static File dir(Context ctx) {
        // Files in the no-backup directory are left out of automatic backup, so they stay on the
        // device whose Keystore can open them. The result of mkdirs is not checked; a failure
        // shows up later when the file is written.
        File d = new File(ctx.getNoBackupFilesDir(), DIR_NAME);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static File fileOf(Context ctx, String uid) {
        // Callers check uid against UID_RE first. That character set has no "/" or ".", so the
        // path always stays inside the vault directory.
        return new File(dir(ctx), uid + FILE_EXT);
    }

    // AAD v1: фиксированная строка с uid.
    private static byte[] aadV1(String uid) {
        return ("klvault|v1|" + uid).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] wrap(SecretKey k, byte[] key, String uid) throws Exception {
        return wrapAs(k, key, uid, VERSION_1);
    }

    /** Обёртка под AAD конкретной версии — v2 не принимает v1 blob (и наоборот). */
    private static byte[] wrapAs(SecretKey k, byte[] key, String uid, byte version)
            throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, k);
        // The version byte picks the AAD, so a blob sealed as v1 fails authentication when opened
        // as v2, and the other way round.
        c.updateAAD(version == VERSION_1 ? aadV1(uid) : aadV2(uid));
        byte[] ct = c.doFinal(key);
        byte[] iv = c.getIV();
        if (iv == null || iv.length != IV_LEN) throw new IllegalStateException("iv");
        // Layout is [version][12-byte IV][ciphertext with 16-byte tag]. For a v1 32-byte key:
        // 1+12+48 = 61 bytes. For a v2 60-byte inner blob: 1+12+76 = 89 bytes.
        byte[] out = new byte[1 + IV_LEN + ct.length];
        out[0] = version;
        System.arraycopy(iv, 0, out, 1, IV_LEN);
        System.arraycopy(ct, 0, out, 1 + IV_LEN, ct.length);
        return out;
    }

    private static byte[] unwrap(SecretKey k, byte[] blob, String uid) throws Exception {
        return unwrapAs(k, blob, uid, VERSION_1, KEY_BYTES);
    }

    /** Распаковка строго ожидаемой версии и точного размера — без перехода v1↔v2. */
    private static byte[] unwrapAs(SecretKey k, byte[] blob, String uid, byte version, int expectedLen)
            throws Exception {
        // The exact size is required before any decryption. For v1: 1+12+32+16 = 61. For v2 with
        // expectedLen 60: 1+12+60+16 = 89. Any other length, or a wrong first byte, throws "blob".
        int expected = 1 + IV_LEN + expectedLen + TAG_LEN;
        if (blob == null || blob.length != expected || blob[0] != version)
            throw new IllegalArgumentException("blob");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(TAG_LEN * 8,
                Arrays.copyOfRange(blob, 1, 1 + IV_LEN)));
        // AAD привязан к uid: перенос файла между uid — не расшифровывается.
        c.updateAAD(version == VERSION_1 ? aadV1(uid) : aadV2(uid));
        // GCM checks the tag inside doFinal. A different wrap key, a different uid or changed
        // bytes all make it throw instead of returning data.
        byte[] pt = c.doFinal(blob, 1 + IV_LEN, blob.length - 1 - IV_LEN);
        if (pt.length != expectedLen) { Arrays.fill(pt, (byte) 0); throw new IllegalStateException("len"); }
        return pt;
    }

    /** AAD v2 добавляет домен — v1 blob не откроется под v2 и обратно. */
    private static byte[] aadV2(String uid) {
        return ("klvault|v2|" + uid).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Внутренняя обёртка ключа секретом клиента (32 байта): [iv][AES-GCM_aad2(innerSecret)(ключ)].
     * Наружу blob выходит только запечатанным wrap-ключом Keystore.
     */
    private static byte[] innerSeal(byte[] innerSecret, byte[] key, String uid) throws Exception {
        // A plain SecretKeySpec cipher does not pick an IV itself, so a fresh random 12-byte IV is
        // made for every seal.
        byte[] iv = new byte[IV_LEN];
        RND.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(innerSecret, "AES"),
                new GCMParameterSpec(TAG_LEN * 8, iv));
        c.updateAAD(aadV2(uid));
        byte[] ct = c.doFinal(key);
        byte[] out = new byte[IV_LEN + ct.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(ct, 0, out, IV_LEN, ct.length);
        return out;
    }

    private static byte[] innerOpen(byte[] innerSecret, byte[] blob, String uid) throws Exception {
        // 60 = 12-byte IV + 32-byte key + 16-byte tag. Anything else is refused before the inner
        // secret is used.
        if (blob.length != INNER_LEN) throw new IllegalArgumentException("inner");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(innerSecret, "AES"),
                new GCMParameterSpec(TAG_LEN * 8, Arrays.copyOfRange(blob, 0, IV_LEN)));
        c.updateAAD(aadV2(uid));
        byte[] pt = c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
        if (pt.length != KEY_BYTES) { Arrays.fill(pt, (byte) 0); throw new IllegalStateException("len"); }
        return pt;
    }

    /**
     * Ключ хранилища в формате v2: запечатан внутренним секретом клиента, а этот blob —
     * ещё и wrap-ключом Keystore. Без внутреннего секрета — формат v1.
     */
    static synchronized byte[] key(Context ctx, String uid, byte[] innerSecret) throws Exception {
        if (innerSecret == null) return key(ctx, uid);   // без внутреннего секрета — формат v1
        // Both checks run before any file or Keystore change. A 31- or 33-byte secret is also
        // reported as "uid".
        if (!validUid(uid) || innerSecret.length != KEY_BYTES) throw new IllegalArgumentException("uid");
        File f = fileOf(ctx, uid);
        SecretKey k = wrapKey(ctx, /*createOK=*/false);
        // With no wrap key, no existing file can be opened, so every uid's file is removed before
        // the new wrap key is made.
        if (k == null) { deleteAllFiles(ctx); k = wrapKey(ctx, /*createOK=*/true); }
        else if (f.exists()) {
            byte[] inner = null;
            try {
                // The outer Keystore layer is opened first and then the inner layer. A wrong
                // innerSecret also throws, so the file is deleted and a new key takes its place
                // below.
                inner = unwrapAs(k, readAll(f), uid, VERSION_2, INNER_LEN);
                return innerOpen(innerSecret, inner, uid);
            } catch (Exception e) {
                f.delete();   // файл не открылся → создаём ключ заново
            } finally {
                // Runs on the success path too. The returned key is a separate array made by
                // innerOpen, so clearing the middle blob does not touch it.
                if (inner != null) Arrays.fill(inner, (byte) 0);
            }
        }
        byte[] plain = new byte[KEY_BYTES];
        RND.nextBytes(plain);
        byte[] sealed = innerSeal(innerSecret, plain, uid);   // внутренний слой под секрет клиента
        byte[] wrapped = wrapAs(k, sealed, uid, VERSION_2);   // и весь этот blob под wrap-ключ Keystore (v2)
        Arrays.fill(sealed, (byte) 0);
        // Both layers are opened again from the exact bytes about to be saved. Only a key that
        // comes back equal to plain is ever written.
        byte[] innerBack = unwrapAs(k, wrapped, uid, VERSION_2, INNER_LEN);
        byte[] roundTrip = innerOpen(innerSecret, innerBack, uid);
        Arrays.fill(innerBack, (byte) 0);
        boolean ok = Arrays.equals(roundTrip, plain);
        Arrays.fill(roundTrip, (byte) 0);
        if (!ok) { Arrays.fill(plain, (byte) 0); throw new IllegalStateException("keystore"); }
        // The file is written only after the round trip passes, so a failed check leaves no file
        // behind.
        writeAtomic(f, wrapped);
        return plain;
    }

    /** Удаление локального файла ключа для uid. */
    public static void dropFile(Context ctx, String uid) {
        drop(ctx, uid);
    }

    private static byte[] readAll(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            byte[] buf = new byte[256];
            // The loop stops at -1 at end of file. Reading stops after more than 4096 bytes, far
            // above the 61 or 89 bytes a real file holds.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                if (out.size() > 4096) throw new IllegalArgumentException("size");
            }
            return out.toByteArray();
        }
    }

    /**
     * Data goes to "<uid>.k.tmp" and is flushed to disk with sync before the rename. A reader
     * therefore sees either the old file or the complete new one.
     */
    private static void writeAtomic(File f, byte[] data) throws Exception {
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream os = new FileOutputStream(tmp)) {
            os.write(data);
            os.getFD().sync();
        } catch (Exception e) {
            tmp.delete();
            throw e;
        }
        // If the rename fails, the temporary file is removed and the old key file, if any, is left
        // unchanged.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IllegalStateException("rename");
        }
    }

    private static void deleteAllFiles(Context ctx) {
        // Removes everything in the directory, including any leftover .tmp files. listFiles gives
        // null if the directory cannot be read, and then nothing is deleted.
        File[] files = dir(ctx).listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    /**
     * Ключ 32 байта для uid — существующий или только что созданный (формат v1).
     */
    static synchronized byte[] key(Context ctx, String uid) throws Exception {
        // Невалидный uid — ошибка ДО любых побочных действий (не удалить чужой файл, не создать Keystore).
        if (!validUid(uid)) throw new IllegalArgumentException("uid");
        File f = fileOf(ctx, uid);
        SecretKey k = wrapKey(ctx, /*createOK=*/false);
        // This is the same flow as the v2 overload, but with a single Keystore layer and 61-byte
        // files.
        if (k == null) {
            // Нет wrap-ключа: старые файлы им уже не открыть — удаляем их и создаём новый ключ.
            deleteAllFiles(ctx);
            k = wrapKey(ctx, /*createOK=*/true);
        } else if (f.exists()) {
            // Any failure to read or open the file, such as a wrong size, wrong version or bad
            // tag, drops into the catch. A new key is then created below.
            try { return unwrap(k, readAll(f), uid); }
            catch (Exception e) { f.delete(); }   // файл не открылся → создаём ключ заново
        }
        byte[] plain = new byte[KEY_BYTES];
        RND.nextBytes(plain);
        byte[] wrapped = wrap(k, plain, uid);
        // Проверка «туда и обратно»: ключ, который нечем распечатать, не сохраняем.
        byte[] check = unwrap(k, wrapped, uid);
        boolean ok = Arrays.equals(check, plain);
        Arrays.fill(check, (byte) 0);
        if (!ok) { Arrays.fill(plain, (byte) 0); throw new IllegalStateException("keystore"); }
        // Атомарная запись через временный файл и rename.
        writeAtomic(f, wrapped);
        return plain;
    }

    static synchronized void drop(Context ctx, String uid) {
        // An invalid uid is ignored quietly, so no file outside the vault naming scheme is ever
        // touched.
        if (!validUid(uid)) return;
        fileOf(ctx, uid).delete();
    }

    public static synchronized void destroy(Context ctx) {
        // Полный сброс: удалить все файлы ключей и сам wrap-ключ.
        deleteAllFiles(ctx);
        try {
            KeyStore s = store();
            // Keystore errors are ignored, so destroy never throws, even after the files are
            // already gone.
            if (s.containsAlias(ALIAS)) s.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    /** Число обёрнутых ключей (на диске) — диагностика статуса. */
    static synchronized int count(Context ctx) {
        // Only files ending in ".k" are counted, so a leftover ".tmp" file is not included.
        File[] files = dir(ctx).listFiles((dir, name) -> name.endsWith(FILE_EXT));
        return files == null ? 0 : files.length;
    }

    /**
     * Уровень защиты wrap-ключа. Если ключа ещё нет — "none"; запрос ключ не создаёт.
     */
    static synchronized String level() {
        try {
            SecretKey k = existing();
            if (k == null) return "none";
            // KeyInfo can only be read through a SecretKeyFactory of the same provider. Asking for
            // it does not create a key.
            SecretKeyFactory f = SecretKeyFactory.getInstance(k.getAlgorithm(), "AndroidKeyStore");
            KeyInfo info = (KeyInfo) f.getKeySpec(k, KeyInfo.class);
            // getSecurityLevel exists from API 31. Older versions only report whether the key is
            // inside secure hardware, which maps to "tee" or "software".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                switch (info.getSecurityLevel()) {
                    case KeyProperties.SECURITY_LEVEL_STRONGBOX: return "strongbox";
                    case KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT:
                    case KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE: return "tee";
                    case KeyProperties.SECURITY_LEVEL_SOFTWARE: return "software";
                    default: return "unknown";
                }
            } else {
                return info.isInsideSecureHardware() ? "tee" : "software";
            }
        } catch (Exception e) {
            return "unknown";
        }
    }
}
