/*
 * All generated keys sit in one static map shared by every Store; unlike the Android Keystore,
 * each key is a plain SecretKeySpec whose bytes getEncoded hands out, and every
 * KeyGenParameterSpec setting but the alias is ignored.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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

/**
 * Stand-in for Android's "AndroidKeyStore" security provider, which Robolectric lacks: a key store
 * kept in memory for the life of the process, and an AES KeyGenerator that stores each key it makes
 * under the alias of its KeyGenParameterSpec. Installed by tests and starts, never by main code.
 */
public final class AndroidKeyStore extends Provider {
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            if (random != null) this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            // Always 256 bits, whatever key size the spec asks for, unlike the Android Keystore,
            // which honours the spec's size.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Importing a key throws here, while the Android Keystore accepts imported keys.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    }
}
