package com.evrivo.developmentkit;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's ciphers and hashes, and the keys of the vCard selected for the BLE exchange.
 * Keys given as String are hex.
 */
final class Crypto {

    /**
     * Key of a vCard that has none, and the default key of the BLE operations on no vCard.
     */
    static final String K0_Default = "00000000000000000000000000000000";

    /**
     * Key of the database integrity hash.
     */
    static final String KF_Default = "46464646464646464646464646464646";

    private static final String CSN_SALT = "CSN";

    private static String Kru = K0_Default;
    private static String Kwu = K0_Default;

    /**
     * Starts the first and fourth master-key generation threads. The first starts the second, and
     * ArcBlue starts the third when the first reports.
     */
    static void masterGenerator(ArcBlue arcBlue, Context ctx) {
        MasterGenThread1 mt1 = new MasterGenThread1();
        mt1.ctx = ctx;
        MasterGenThread1.inter = arcBlue;
        mt1.start();

        MasterGenThread4.ctx = ctx;
        MasterGenThread4.inter = arcBlue;
        new Thread(new MasterGenThread4()).start();
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] data, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            if (iv == null)
                cipher.init(mode, keySpec);
            else
                cipher.init(mode, keySpec, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    static byte[] encryptECB(byte[] key, byte[] data) {
        return aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, data, null);
    }

    static byte[] decryptECB(byte[] key, byte[] data) {
        return aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, data, null);
    }

    /**
     * @param padding "/NoPadding" or "/ISO10126Padding"
     */
    static byte[] encryptCBC(byte[] key, byte[] data, byte[] iv, String padding) {
        return aes(Cipher.ENCRYPT_MODE, "AES/CBC" + padding, key, data, iv);
    }

    static byte[] decryptCBC(byte[] key, byte[] data, byte[] iv, String padding) {
        return aes(Cipher.DECRYPT_MODE, "AES/CBC" + padding, key, data, iv);
    }

    /**
     * Encrypts a string of any length under a hex key; the result is hex.
     */
    static String encryptECB_String(String key, String s) {
        byte[] encrypted = aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", Util.hexStringToByteArray(key),
                s.getBytes(StandardCharsets.UTF_8), null);
        return encrypted == null ? null : Util.byteArrayToHexString(encrypted, false);
    }

    static String decryptECB_String(String key, String s) {
        byte[] decrypted = aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", Util.hexStringToByteArray(key),
                Util.hexStringToByteArray(s), null);
        return decrypted == null ? null : new String(decrypted, StandardCharsets.UTF_8);
    }

    static byte[] getSHA256_32(byte[] data) {
        if (data == null)
            return null;
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * @return the first 16 bytes of the SHA-256 of s, as hex
     */
    static String encryptSHA256_16(String s) {
        return Util.byteArrayToHexString(Util.subArray(getSHA256_32(s.getBytes(StandardCharsets.UTF_8)), 0, 16), false);
    }

    /**
     * Keyed hash of 32 bytes (HMAC-SHA256) under a hex key of any length.
     */
    static byte[] encryptHASH(String key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Util.hexStringToByteArray(key), "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    static byte[] encryptHASH(String key, String data) {
        return encryptHASH(key, data.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] encryptHASHDB(String key, String data) {
        return encryptHASH(key, data);
    }

    /**
     * Keyed hash of 16 bytes (AES-CMAC) under the vCard key Ku.
     */
    static byte[] encryptHASH16(String Ku, byte[] data) {
        return CMAC.computeCMAC(Util.hexStringToByteArray(Ku), data);
    }

    /**
     * The frame key of one BLE exchange: the reader's random encrypted under the vCard key Ku.
     */
    static byte[] encryptECB_HASH_K(String Ku, byte[] lock) {
        return encryptECB(Util.hexStringToByteArray(Ku), Util.padTo16(lock));
    }

    /**
     * @param slot 0 for the read key Kru, 1 for the write key Kwu
     */
    static void changeKey(byte slot, String key) {
        if (slot == 0)
            Kru = key;
        else if (slot == 1)
            Kwu = key;
    }

    static String getKru() {
        return Kru;
    }

    static String getKwu() {
        return Kwu;
    }

    static String getKd() {
        return K0_Default;
    }

    /**
     * Drops the selected vCard's keys.
     */
    static void flush() {
        Kru = K0_Default;
        Kwu = K0_Default;
    }

    static String getCSNsalt() {
        return CSN_SALT;
    }
}
