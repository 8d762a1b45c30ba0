/*
 * Computes an AES-CMAC tag over a message. computeCMAC first derives subkeys K1 and K2 by
 * encrypting a zero block and shifting it. It then chains AES over the full blocks and mixes the
 * last block with K1 if it is whole, or with K2 after padding. Finally it overwrites the subkeys
 * with random bytes and drops the cipher and key. Cipher, key and subkeys live in static fields,
 * so each call depends on subKeys having just set them.
 */
package com.evrivo.developmentkit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CMAC {
    private static Cipher cmacCipher;
    private static byte[] K1 = new byte[16];
    private static SecretKeySpec cmacKeySpec;
    private static byte[] K2 = new byte[16];

    // Shifts a 16-byte block left by one bit
    private static byte[] shl(byte[] input) {
        byte[] shifted = new byte[16];

        for (short i = 0; i < 15; ++i) {
            // Each output byte takes the top bit of the next byte as its lowest bit, so the shift
            // carries across the whole 128-bit block.
            shifted[i] = (byte) ((input[i + 1] & 128) >> 7 | input[i] << 1);
        }

        shifted[15] = (byte) (input[15] << 1);
        return shifted;
    }

    // Derives the CMAC subkeys K1 and K2 from the AES key
    private static void subKeys(byte[] key) {
        boolean k1Carry;
        boolean k2Carry;

        try {
            cmacKeySpec = new SecretKeySpec(key, "AES");
            if (cmacCipher == null)
                cmacCipher = Cipher.getInstance("AES/ECB/NoPadding");
            cmacCipher.init(1, cmacKeySpec);
            K1 = cmacCipher.doFinal(new byte[16]);
        } catch (Exception e) {
        }

        // -121 is 0x87, the standard reduction constant, applied only when the bit shifted out of
        // the top was set.
        k1Carry = (K1[0] & 128) != 0;
        K1 = shl(K1);
        if (k1Carry) {
            K1[15] ^= -121;
        }

        k2Carry = (K1[0] & 128) != 0;
        K2 = shl(K1);
        if (k2Carry) {
            K2[15] ^= -121;
        }

    }

    private static byte[] xor16(byte[] first, byte[] second) {
        byte[] result = new byte[first.length];

        for (short i = 0; i < first.length; ++i) {
            result[i] = (byte) (first[i] ^ second[i]);
        }

        return result;
    }

    static byte[] computeCMAC(byte[] key, byte[] message) {
        subKeys(key);
        int fullBlocks = message.length / 16;
        // Example: 20 bytes give one full block, remainder 4 and blockCount 2, so bytes 16 to 19
        // go into lastBlock, 0x80 is put at index 4 and K2 is mixed in; 32 bytes give blockCount 2
        // with no remainder, so the second block is used whole with K1.
        int remainder = message.length - fullBlocks * 16;
        int blockCount = fullBlocks;
        if (remainder > 0) {
            blockCount = fullBlocks + 1;
        }

        byte[] lastBlock = new byte[16];
        System.arraycopy(message, (blockCount - 1) * 16, lastBlock, 0, message.length - (blockCount - 1) * 16);
        if (remainder == 0) {
            lastBlock = xor16(lastBlock, K1);
        } else {
            // Pad the incomplete last block with 0x80
            lastBlock[message.length - (blockCount - 1) * 16] = -128;
            lastBlock = xor16(lastBlock, K2);
        }

        byte[] mac = new byte[16];
        byte[] block = new byte[16];

        try {
            if (cmacCipher == null) {
                cmacCipher = Cipher.getInstance("AES/ECB/NoPadding");
            }

            // Mode 1 is Cipher.ENCRYPT_MODE; the key spec set by subKeys is reused here, so
            // subKeys must run first.
            cmacCipher.init(1, cmacKeySpec);

            for (short i = 0; i < blockCount - 1; ++i) {
                System.arraycopy(message, i * 16, block, 0, 16);
                block = xor16(block, mac);
                mac = cmacCipher.doFinal(block);
            }

            mac = cmacCipher.doFinal(xor16(lastBlock, mac));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Subkeys and cipher state are dropped after every call, so the next call derives them
        // again.
        flush();
        return mac;
    }

    private static void flush() {
        Util.randomFiller(K1);
        Util.randomFiller(K2);
        cmacCipher = null;
        cmacKeySpec = null;
    }
}
