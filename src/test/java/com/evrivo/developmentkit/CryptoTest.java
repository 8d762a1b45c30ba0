/*
 * Checks the SDK's Crypto and DH helpers against fixed AES and AES-CMAC vectors and by round
 * trips. It covers ECB and CBC with and without padding, the keyed 16-byte hash, the string ECB
 * wrappers, and a Diffie-Hellman exchange between two separate DH instances. KEY goes as hex text
 * to the hash and string methods, and as bytes, through hex, to the block methods.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    // NIST SP 800-38A and RFC 4493 vectors
    private static final String KEY = "2B7E151628AED2A6ABF7158809CF4F3C";
    private static final byte[] BLOCK = hex("6BC1BEE22E409F96E93D7E117393172A");

    private static byte[] hex(String s) {
        return Util.hexStringToByteArray(s);
    }

    private static String hex(byte[] b) {
        return Util.byteArrayToHexString(b, false);
    }

    @Test
    public void ecbAndCbcMatchTheNistVectorsAndRoundTrip() {
        byte[] ecb = Crypto.encryptECB(hex(KEY), BLOCK);
        assertEquals("3AD77BB40D7A3660A89ECAF32466EF97", hex(ecb));
        assertArrayEquals(BLOCK, Crypto.decryptECB(hex(KEY), ecb));

        byte[] iv = hex("000102030405060708090A0B0C0D0E0F");
        byte[] cbc = Crypto.encryptCBC(hex(KEY), BLOCK, iv, "/NoPadding");
        assertEquals("7649ABAC8119B246CEE98E9B12E9197D", hex(cbc));
        assertArrayEquals(BLOCK, Crypto.decryptCBC(hex(KEY), cbc, iv, "/NoPadding"));

        byte[] text = "{\"StatusCode\":\"0\"}".getBytes();
        byte[] padded = Crypto.encryptCBC(hex(KEY), text, iv, "/ISO10126Padding");
        // The 18-byte JSON text grows to 32 bytes, the next multiple of the 16-byte AES block, and
        // decrypts back to exactly those 18 bytes.
        assertEquals(32, padded.length);
        assertArrayEquals(text, Crypto.decryptCBC(hex(KEY), padded, iv, "/ISO10126Padding"));
        // a block that is not whole is refused without padding
        assertNull(Crypto.encryptECB(hex(KEY), text));
    }

    @Test
    public void keyedHashesMatchTheCmacVectorsAndTheStringsRoundTrip() {
        assertEquals("070A16B46B4D4144F79BDD9DD04A287C", hex(Crypto.encryptHASH16(KEY, BLOCK)));
        // This message is 40 bytes, so it ends in a partial block. That covers the hash's other
        // last-block case beside the whole block above.
        assertEquals("DFA66747DE9AE63030CA32611497C827", hex(Crypto.encryptHASH16(KEY,
                hex("6BC1BEE22E409F96E93D7E117393172AAE2D8A571E03AC9C9EB76FAC45AF8E5130C81C46A35CE411"))));

        // Inputs are empty, one character, exactly one 16-byte block, and several blocks. Each
        // must come back changed and then decrypt to itself.
        for (String s : new String[]{"", "A", "0123456789ABCDEF", "a vCard name with spaces, longer than a block"}) {
            String encrypted = Crypto.encryptECB_String(KEY, s);
            assertNotEquals(s, encrypted);
            assertEquals(s, Crypto.decryptECB_String(KEY, encrypted));
        }
        // The same ciphertext decrypted under Crypto.K0_Default must not give the text decrypted
        // under KEY, so the string methods depend on the key they are passed.
        assertNotEquals(Crypto.decryptECB_String(KEY, Crypto.encryptECB_String(KEY, "secret")),
                Crypto.decryptECB_String(Crypto.K0_Default, Crypto.encryptECB_String(KEY, "secret")));
    }

    @Test
    public void diffieHellmanGivesBothSidesTheSameSecret() {
        // The two instances act as the two ends, and only the arrays from generatePublicKey pass
        // between them.
        DH phone = new DH();
        DH server = new DH();
        byte[] phonePublic = phone.generatePublicKey();
        byte[] serverPublic = server.generatePublicKey();

        byte[] secret = phone.computeSharedKey(serverPublic);
        assertArrayEquals(secret, server.computeSharedKey(phonePublic));
        // a third party's key gives another secret
        assertNotEquals(hex(secret), hex(phone.computeSharedKey(new DH().generatePublicKey())));
        // A 3-byte public key gives null instead of a secret.
        assertNull(phone.computeSharedKey(new byte[]{1, 2, 3}));
    }
}
