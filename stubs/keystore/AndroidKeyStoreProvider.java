/*
 * STAND-IN, not the real thing: the device's key store ("AndroidKeyStore"), which Robolectric does
 * not have. A JCA provider that keeps keys in memory for the life of the JVM and makes AES keys from
 * a KeyGenParameterSpec. On the test class path only; the tests and the start command call install().
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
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

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec needed");
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }

        @Override
        protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec needed"); }

        @Override
        protected void engineInit(int size, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec needed"); }

        @Override
        protected SecretKey engineGenerateKey() {
            // The key is a plain SecretKeySpec whose raw bytes getEncoded returns, and the spec's
            // purposes, block modes and padding are ignored, unlike the device key store, whose
            // keys never leave it and are bound to those settings.
            byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(raw);
            SecretKey k = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    /** The store itself: load and lookups; keys only arrive through AesGenerator. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Gives null, unlike the device key store, which reports when an entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw unsupported(); }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("not used by the app");
        }
    }
}
