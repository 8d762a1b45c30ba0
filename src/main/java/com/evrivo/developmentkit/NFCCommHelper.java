/*
 * Runs the phone side of a mutual-authentication handshake with a reader, then serves encrypted,
 * MAC-protected data blocks. Calls must come in this order: selectVcardParams, initiateAuth,
 * getSmartphoneChallenge, isReaderChallengeValid, generateSessionKeys, getLastAuthFrame, then
 * getPidData as often as needed. The random values RndA and RndB held in fields link the steps.
 * RndB is made when the challenge is built, RndA is taken from the reader's reply, and both feed
 * the session keys that getPidData uses.
 */
package com.evrivo.developmentkit;

import android.content.Context;

final class NFCCommHelper {
    /**
     * Hex key string for the selected card, set by selectVcardParams. It is the CMAC key from
     * which Kxu is derived, so it must be set before initiateAuth.
     */
    private String Kru;
    private byte[] Kxu = new byte[16];
    private byte[] RndA = new byte[16];
    private byte[] RndB = new byte[16];
    private byte[] RndC = new byte[16];
    private byte[] IV = new byte[16];
    /**
     * Counts getPidData calls since the last initiateAuth. Its low 16 bits go into each frame's IV
     * and MAC header, so successive frames of one session differ.
     */
    private int frameID = 0;
    /**
     * Site code taken from the reader's authentication request. Its low 16 bits go into the IV and
     * the MAC header.
     */
    private int siteCode = 0;
    private byte[] sessionKenc = new byte[16];
    private byte[] sessionKmac = new byte[16];
    private Context ctx = null;

    NFCCommHelper(Context context) {
        ctx = context;
    }

    /**
     * Starts a new session: the frame counter restarts at zero and Kxu is recomputed from the
     * current Kru.
     */
    void initiateAuth() {
        frameID = 0;
        diversifyKey();
    }

    /**
     * The CMAC input is 0x01 followed by the first 7 bytes of the stored identifier, and any bytes
     * past those 7 stay zero. An identifier shorter than 7 bytes makes arraycopy throw.
     */
    private void diversifyKey() { // derive Kxu from Kru and the device id
        byte[] imei = Util.hexStringToByteArray(ArcblueSPref.getIMEI(ctx));
        byte[] CMACSrc = new byte[1 + imei.length];

        CMACSrc[0] = 0x01;
        System.arraycopy(imei, 0, CMACSrc, 1, 7);

        Kxu = CMAC.computeCMAC(Util.hexStringToByteArray(Kru), CMACSrc);
    }

    /**
     * Builds the 17-byte first challenge: a 0xFF marker, then a fresh 16-byte RndB encrypted as
     * one ECB block under Kxu. RndB is kept for the check of the reader's reply and for the
     * session keys.
     */
    byte[] getSmartphoneChallenge() {
        byte[] smartphoneChallenge = new byte[17];

        RndB = Util.randomByte(16);
        byte[] RndBencrypted = Crypto.encryptECB(Kxu, RndB);

        smartphoneChallenge[0] = -1;
        System.arraycopy(RndBencrypted, 0, smartphoneChallenge, 1, 16);

        return smartphoneChallenge;
    }

    /**
     * Bytes 17 to 32 of the deciphered buffer must equal the RndB sent earlier, which shows the
     * reader holds the same Kxu. As a side effect RndA is stored whatever the result.
     */
    boolean isReaderChallengeValid(byte[] readerChallenge) {
        return Util.compareByteArray(decipherReaderChallenge(readerChallenge), 17, RndB, 0, 16);
    }

    /**
     * Answers with 0x00 followed by the unpadded CBC encryption under Kxu of RndC then RndA, 33
     * bytes in all. Echoing RndA lets the reader check this side, and RndC is fresh on every call.
     */
    byte[] getLastAuthFrame() {
        byte[] dataEnc = new byte[32];
        byte[] lastFrame = new byte[33];

        RndC = Util.randomByte(16);

        System.arraycopy(RndC, 0, dataEnc, 0, 16);
        System.arraycopy(RndA, 0, dataEnc, 16, 16);

        dataEnc = Crypto.encryptCBC(Kxu, dataEnc, IV, "/NoPadding");

        lastFrame[0] = 0;
        System.arraycopy(dataEnc, 0, lastFrame, 1, 32);

        return lastFrame;
    }

    /**
     * Expects at least 33 bytes, the first of which is skipped. The first plaintext block becomes
     * RndA, and the whole plaintext is copied after a zero byte so that RndB sits at index 17.
     */
    private byte[] decipherReaderChallenge(byte[] readerChallenge) { // return 0x00 + RndA + RndB
        byte[] readerChallengeInb = new byte[32];
        byte[] RndARndB = new byte[33];

        System.arraycopy(readerChallenge, 1, readerChallengeInb, 0, 32);
        readerChallengeInb = Crypto.decryptCBC(Kxu, readerChallengeInb, IV, "/NoPadding");
        System.arraycopy(readerChallengeInb, 0, RndA, 0, 16);
        System.arraycopy(readerChallengeInb, 0, RndARndB, 1, 32);

        return RndARndB;
    }

    /**
     * Both keys are CMACs under Kxu: Kenc over RndA||RndB and Kmac over RndB||RndA. Swapping the
     * halves gives two different keys from one seed buffer.
     */
    void generateSessionKeys() {
        byte[] seed = new byte[32];

        System.arraycopy(RndA, 0, seed, 0, 16);
        System.arraycopy(RndB, 0, seed, 16, 16);
        sessionKenc = CMAC.computeCMAC(Kxu, seed);

        System.arraycopy(RndA, 0, seed, 16, 16);
        System.arraycopy(RndB, 0, seed, 0, 16);
        sessionKmac = CMAC.computeCMAC(Kxu, seed);
    }

    byte[] getPidData(byte[] apduIn, String pidDataString) {
        byte[] encodedData;
        byte[] encryptedPidData;
        byte[] iv;
        byte[] pidData;
        byte[] apduOut;
        byte[] response;
        byte[] mac;
        int offset;
        int outputLength;
        int requestedDataSize;

        // The request layout is 6d, offset high, offset low, length high, length low.
        if (apduIn[0] != 0x6d) return null;

        encodedData = new byte[48]; // 3 additionals 16 bytes blocks
        // The hex value fills the start of a 48-byte buffer and the rest stays zero. A value
        // longer than 48 bytes makes arraycopy throw.
        pidData = Util.hexStringToByteArray(pidDataString);

        System.arraycopy(pidData, 0, encodedData, 0, pidData.length);

        // Update the frame ID
        frameID = frameID + 1;

        offset = (apduIn[1] << 8) + apduIn[2];
        requestedDataSize = ((apduIn[3] << 8) + apduIn[4]);

        // Each rejection returns the single byte 0x7E, which NFCService compares against. Asking
        // for more bytes than the value holds is refused.
        if (pidData.length < requestedDataSize)
            return new byte[]{((byte) 0x7E)};

        // Keeps offset through offset+length inside the 48-byte buffer. For example, offset 32
        // with length 20 is refused because 32 > 48 - 20.
        if (offset < 0 || requestedDataSize < 0 || offset > encodedData.length - requestedDataSize)
            return new byte[]{((byte) 0x7E)};

        // Rounds the length up to whole 16-byte blocks: 20 gives 32, 16 stays 16, 0 gives 0.
        if (requestedDataSize % 16 != 0)
            outputLength = ((requestedDataSize / 16) + 1) * 16;
        else
            outputLength = (requestedDataSize / 16) * 16;

        response = new byte[17 + outputLength];
        encryptedPidData = new byte[outputLength];

        // If the length is not a multiple of 16, a 0x80 byte follows the data and the rest of the
        // block stays zero. With length 20, byte 20 is 0x80 and bytes 21 to 31 are zero.
        System.arraycopy(encodedData, offset, encryptedPidData, 0, requestedDataSize);
        if (requestedDataSize % 16 != 0)
            encryptedPidData[requestedDataSize] = ((byte) 0x80);

        iv = new byte[16];

        // The IV is 55 AA, then the site code, then the frame counter (each big-endian), then ten
        // zero bytes. It is ECB-encrypted under Kenc before use, so it changes with every frame.
        for (int i = 0; i < 16; i++)
            iv[i] = ((byte) 0x00);
        iv[0] = ((byte) 0x55);
        iv[1] = ((byte) 0xAA);
        iv[2] = (byte) (siteCode >> 8);
        iv[3] = (byte) ((byte) siteCode & 0xff);
        iv[4] = (byte) (frameID >> 8);
        iv[5] = (byte) ((byte) frameID & 0xff);

        iv = Crypto.encryptECB(sessionKenc, iv);
        encryptedPidData = Crypto.encryptCBC(sessionKenc, encryptedPidData, iv, "/NoPadding");


        // The MAC covers a header that is not returned (0x00, frame counter, site code) followed
        // by the ciphertext. The reader must rebuild that header from its own counter and site
        // code.
        apduOut = new byte[encryptedPidData.length + 5]; // 0x00 + frameID + siteCode + cypher

        apduOut[0] = 0x00;
        apduOut[1] = (byte) (frameID >> 8);
        apduOut[2] = (byte) ((byte) frameID & 0xff);
        apduOut[3] = (byte) (siteCode >> 8);
        apduOut[4] = (byte) ((byte) siteCode & 0xff);


        System.arraycopy(encryptedPidData, 0, apduOut, 5, encryptedPidData.length);

        mac = CMAC.computeCMAC(sessionKmac, apduOut);

        // The response is 17 + outputLength bytes: byte 0 stays zero, the ciphertext starts at
        // byte 1, and the MAC fills the last 16 bytes. A 20-byte request gives 49 bytes.
        System.arraycopy(encryptedPidData,  0, response, 1, encryptedPidData.length); // 0x00 + cypher + MAC
        System.arraycopy(mac, 0, response, encryptedPidData.length + 1, 16);
        return response;
    }


    /**
     * Only stores the key and site code; nothing is derived until initiateAuth.
     */
    void selectVcardParams(int newSiteCode, String newVCard) {
        Kru = newVCard;
        siteCode = newSiteCode;
    }

    /**
     * Overwrites the keys and random values with random bytes; frameID and siteCode are left as
     * they are.
     */
    void flush() {
        Util.randomFiller(Kru);
        Util.randomFiller(Kxu);
        Util.randomFiller(sessionKenc);
        Util.randomFiller(sessionKmac);
        Util.randomFiller(RndA);
        Util.randomFiller(RndB);
        Util.randomFiller(RndC);
    }
}
