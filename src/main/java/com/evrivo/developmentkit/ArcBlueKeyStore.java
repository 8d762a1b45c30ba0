/*
 * Keeps one AES key in the Android Keystore and uses it to turn byte arrays into strings with
 * AES/CBC/PKCS7. The provider name, the key alias and the IV are each built once at class load by
 * index lookups into Util.getAlphabetArray, and both cipher methods share that IV. generateAesKey
 * must have run before encryptWithAes or decryptWithAes can succeed. Until the alias exists, both
 * return null, as they also do on any caught failure.
 */
package com.evrivo.developmentkit;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class ArcBlueKeyStore {

    private static final String AES_DEFAULT_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Static initializers run in textual order at class load. An index outside the alphabet array
     * in any of these builders throws there and surfaces as ExceptionInInitializerError on the
     * first use of the class.
     */
    private static final String ANDROID_KEYSTORE_PROVIDER = getANDROID_KEYSTORE_PROVIDER_name();
    private static final String KEY_ALIAS_AES = getKEY_ALIAS_AES_name();
    /**
     * Encryption and decryption both use this array, so ciphertext from encryptWithAes decrypts
     * correctly only with the same value. Changing getIV means earlier ciphertext no longer
     * decrypts to its original bytes.
     */
    private static byte[] iv = Util.hexStringToByteArray(getIV());

    /**
     * Creates a 128-bit AES key under KEY_ALIAS_AES, limited to CBC with PKCS7 padding for encrypt
     * and decrypt. It does not check for an existing alias. Failures are only printed, so callers
     * learn of them through later null results.
     */
    static void generateAesKey() {
        try {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER);
            final KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS_AES, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            // Randomized encryption is turned off because encryptWithAes passes its own IV. With
            // it on, the Keystore rejects a caller-supplied IV on encryption.
            builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setKeySize(128)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setRandomizedEncryptionRequired(false);

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the keystore, looks up the key, encrypts with the shared IV and returns the string
     * Util.byteArrayToHexString makes from the ciphertext. PKCS7 always adds 1 to 16 bytes, so 20
     * input bytes give 32 cipher bytes, and a 16-byte input also gives 32. The method is
     * synchronized on the class, so it never runs alongside decryptWithAes.
     */
    synchronized static String encryptWithAes(byte[] bytes) throws IllegalStateException {

        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            // A KeyStore must be loaded before any lookup, and the Android provider takes null
            // here.
            keyStore.load(null);

            // A missing alias means generateAesKey has not run or did not succeed, so null is
            // returned without attempting encryption.
            if (!keyStore.containsAlias(KEY_ALIAS_AES)) {
                return null;
            }

            // Keystore keys carry no password, so null is passed.
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS_AES, null);
            final Cipher cipher = Cipher.getInstance(AES_DEFAULT_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

            return Util.byteArrayToHexString(cipher.doFinal(bytes), false);
        } catch (InvalidAlgorithmParameterException | NoSuchPaddingException |
                BadPaddingException | IllegalBlockSizeException | KeyStoreException | CertificateException |
                NoSuchAlgorithmException | IOException | InvalidKeyException | UnrecoverableKeyException e) {
        }
        // Reached after any caught exception, so callers cannot tell a missing key from a cipher
        // failure.
        return null;
    }


    /**
     * Expects raw cipher bytes, not the string encryptWithAes returns, so callers must turn that
     * string back into bytes first. Input whose length is not a multiple of 16, or that fails the
     * padding check, throws inside the try and yields null. On success the plaintext bytes come
     * back in the same string form as encryptWithAes output.
     */
    synchronized static String decryptWithAes(byte[] bytes) {
        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER);
            keyStore.load(null);

            if (!keyStore.containsAlias(KEY_ALIAS_AES)) {
                return null;
            }

            final SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS_AES, null);
            final Cipher cipher = Cipher.getInstance(AES_DEFAULT_TRANSFORMATION);
            // Must use the same IV as encryption, because CBC needs it to recover the first block.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

            return Util.byteArrayToHexString(cipher.doFinal(bytes), false);
        } catch (InvalidAlgorithmParameterException | KeyStoreException | UnrecoverableKeyException |
                NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | CertificateException |
                IOException | IllegalArgumentException | BadPaddingException | IllegalBlockSizeException e) {
        }
        return null;
    }

    /**
     * Builds a 32-character string, one alphabet character per entry, which
     * Util.hexStringToByteArray turns into the IV bytes. Each entry is an index computed from
     * Util.getValueForColor, so altering any term alters the IV.
     */
    private static String getIV() {
        int[] values = new int[]{Util.getValueForColor(35) * 14 + 3, Util.getValueForColor(52) + 1, Util.getValueForColor(115) * 16 + 1, Util.getValueForColor(135) * 15 + 1, Util.getValueForColor(117) * 1 - 4, (Util.getValueForColor(30) * 1) - 1, Util.getValueForColor(35) * 14 + 3, Util.getValueForColor(35) * 14 + 3, Util.getValueForColor(70) * 15 + 0, Util.getValueForColor(72) * 16 + 2, (Util.getValueForColor(36) * 1) - 2, (Util.getValueForColor(36) * 1) - 2, Util.getValueForColor(72) * 16 + 2, Util.getValueForColor(55) * 16 + 0, Util.getValueForColor(15) * 14 + 2, Util.getValueForColor(135) * 15 + 1, Util.getValueForColor(52) + 1, (Util.getValueForColor(33) * 1) - 3, Util.getValueForColor(115) * 16 + 1, Util.getValueForColor(115) * 16 + 1, Util.getValueForColor(17) * 15 + 2,
                Util.getValueForColor(72) * 16 + 3, (Util.getValueForColor(113) * 1) - 0, (Util.getValueForColor(117) * 1) - 4, Util.getValueForColor(135) * 15 + 1, Util.getValueForColor(17) * 15 + 2, (Util.getValueForColor(30) * 1) - 1, (Util.getValueForColor(30) * 1) - 1, Util.getValueForColor(55) * 16 + 0, Util.getValueForColor(72) * 16 + 3, Util.getValueForColor(115) * 16 + 1, Util.getValueForColor(115) * 16 + 1};
        final char[] alphabet = Util.getAlphabetArray();
        StringBuilder _word = new StringBuilder(100);

        for (int value : values) {
            _word.append(alphabet[value]);
        }
        return _word.toString();
    }

    /**
     * Uses the same lookup scheme as getIV, with 15 entries. The result is passed to both
     * KeyGenerator.getInstance and KeyStore.getInstance, so key creation and key lookup go through
     * the same provider.
     */
    private static String getANDROID_KEYSTORE_PROVIDER_name()
    {
        int[] values = new int[] {(Util.getValueForColor(117) * 1) - 4, (Util.getValueForColor(72) * 10) - 1, (Util.getValueForColor(100) * 7) + 1, (Util.getValueForColor(109) * 11) - 1, Util.getValueForColor(42) * 10, (Util.getValueForColor(94) * 8) + 2, (Util.getValueForColor(100) * 7) + 1,
                (Util.getValueForColor(60) * 2) + 2, (Util.getValueForColor(140) * 7) + 2, (Util.getValueForColor(48) * 12) + 2, (Util.getValueForColor(42) * 4) + 2, (Util.getValueForColor(24) * 11) + 1, Util.getValueForColor(42) * 10, (Util.getValueForColor(109) * 11) - 1, (Util.getValueForColor(140) * 7) + 2};

        final char[] alphabet = Util.getAlphabetArray();
        StringBuilder _word = new StringBuilder(100);

        for (int value : values)
        {
            _word.append(alphabet[value]);
        }
        return  _word.toString();
    }

    /**
     * Uses the same lookup scheme, with 13 entries. This alias links the key made by
     * generateAesKey to later lookups. Changing any term leaves the stored key unreachable, and
     * both cipher methods then return null.
     */
    private static String getKEY_ALIAS_AES_name()

    {
        int[] values = new int[]{Util.getValueForColor(15) * 3, (Util.getValueForColor(48) * 12) + 2, (Util.getValueForColor(117) * 1) - 4, (Util.getValueForColor(140) * 7) + 2, Util.getValueForColor(102) * 11, (Util.getValueForColor(60) * 2) + 2, (Util.getValueForColor(140) * 7) + 2,
                (Util.getValueForColor(48) * 12) + 2, (Util.getValueForColor(117) * 1) - 4, (Util.getValueForColor(94) * 9) + 1, (Util.getValueForColor(94) * 8) + 2, (Util.getValueForColor(99) * 6) + 2, Util.getValueForColor(102) * 11, };
        final char[] alphabet = Util.getAlphabetArray();
        StringBuilder _word = new StringBuilder(100);

        for (int value : values)
        {
            _word.append(alphabet[value]);
        }
        return _word.toString();
    }
}
