// Stand-in for the Android Keystore (device secure hardware, absent under Robolectric): a JCA
// provider under the name the platform gives it, holding its AES keys in memory. Whatever plays
// the host registers it with install(), as the platform would.
package keystore;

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

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in");
        put("KeyGenerator.AES", AesKeyGenerator.class.getName());
        put("KeyStore." + NAME, InMemoryKeyStore.class.getName());
    }

    /**
     * Registers a new provider with no keys, replacing an earlier one.
     */
    public static void install() {
        Security.removeProvider(NAME);
        keys.clear();
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
            if (random != null)
                this.random = random;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Only the spec's key size and alias are used. Its purposes, block modes, paddings and
            // authentication settings are ignored, so any cipher mode works with the key. The
            // Android Keystore refuses uses the spec did not allow.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            // A plain SecretKeySpec whose bytes getEncoded returns, unlike a real Keystore key,
            // whose material stays in secure hardware and whose getEncoded gives null.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class InMemoryKeyStore extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
