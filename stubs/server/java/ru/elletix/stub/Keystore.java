/*
 * Stand-in of the phone's Android Keystore ("AndroidKeyStore"), which Robolectric, the app's host
 * here, lacks: AES keys kept in memory under their alias, enough for LockStore, VaultKeys, Vault,
 * DeviceKey and DevStore. Installed with Security.addProvider(new Keystore()) by the start command
 * and the tests, as a phone has its own before the app starts; KEYS is every key it holds.
 */
package ru.elletix.stub;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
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

public final class Keystore extends Provider {
    public static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public Keystore() {
        super("AndroidKeyStore", "1.0", "stand-in Keystore");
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
        /**
         * Gives the current time rather than when the key was stored, unlike Android Keystore,
         * which reports the entry's creation date.
         */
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
            // Always 32 random bytes (AES-256) whatever size or spec was given, and the key
            // material is readable through getEncoded(), unlike Android Keystore, which keeps key
            // material inside the keystore and honours the spec's key size.
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            KEYS.put(alias, k);
            return k;
        }
    }
}
