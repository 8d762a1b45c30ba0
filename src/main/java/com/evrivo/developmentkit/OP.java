/*
 * Defines operation codes for frames handled through FrameController and the work done for each
 * operation. isAllowed filters a frame and getKey picks the key for its operation.
 * loadDataOnWriteOnlyOP or loadDataAfterReadOP build the outgoing data and set frame.statusCode.
 * storeDataOnReadComplete relies on that status code and commits changes to DB only where it is 0.
 * Operations that change card data then set DB.HASH_CALC_REQ.
 */
package com.evrivo.developmentkit;

import java.util.List;

final class OP {
    static final byte rVCardWrite = 0x40;
    static final byte rCSNWrite = 0x41;
    static final byte DISCONNECT = 0x04;
    private static final byte vCardList = 0x20;
    static final byte vCardWrite = 0x21;
    static final byte vCardChangeKey = 0x24;
    private static final byte vCardSelect = 0x25;
    private static final byte vCardCreate = 0x26;
    private static final byte vCardDelete = 0x23;
    private static final byte CSNupgrade = 0x27;
    private static final byte vCardRead = 0x22;
    static final byte DEFAULT2 = 0x00;
    static final byte DEFAULT = (byte) 0xff;
    static final byte rCSNWriteFirmVer = 0x07;

    /**
     * A null frame is rejected. The r-prefixed codes, DEFAULT2 and rCSNWriteFirmVer are defined
     * here but also rejected.
     */
    static boolean isAllowed(FrameController frame) {
        if (frame == null)
            return false;

        switch (frame.op) {
            case DISCONNECT:
            case DEFAULT:
            case vCardList:
            case vCardWrite:
            case vCardRead:
            case vCardDelete:
            case vCardChangeKey:
            case vCardSelect:
            case vCardCreate:
            case CSNupgrade:
                return true;
            default:
                return false;

        }
    }

    /**
     * True if any listed op changes stored card data; null or an empty list gives false.
     */
    static boolean isSomeDataEncoded(List<Integer> etdFramesOP) {
        if (etdFramesOP == null) return false;

        for (Integer frameOp : etdFramesOP)
            if (isSomeDataEncoded(frameOp))
                return true;

        return false;
    }

    /**
     * Returns a hex key string for the frame's operation. Write, delete and key change use Kwu;
     * read uses Kru; CSN upgrade uses a key from CsnWriteReconstructor. The r-prefixed writes use
     * the key carried in the frame, and list, select, create and disconnect use Kd. Any other code
     * gives null.
     */
    static String getKey(FrameController frame) {

        switch (frame.op) {
            case OP.vCardWrite:
            case OP.vCardDelete:
            case OP.vCardChangeKey:
                return Crypto.getKwu();
            case OP.vCardRead:
                return Crypto.getKru();
            case OP.CSNupgrade:
                return Util.byteArrayToHexString(new CsnWriteReconstructor().getKey(ArcBlue.getInstance().ctx), false);
            case OP.rVCardWrite:
            case OP.rCSNWrite:
                return frame.Ku;
            case OP.vCardList: // This operation is applicable to VCard Card that are not selected
            case OP.vCardSelect:
            case OP.vCardCreate:
            case OP.DISCONNECT:
                return Crypto.getKd();
            default:
                return null;
        }
    }

    /**
     * Only list and disconnect produce data before any read: the card name list, or 16 zero bytes
     * for disconnect.
     */
    static void loadDataOnWriteOnlyOP(FrameController frame, DB db) {
        byte[] dataOut;

        frame.getDataIn();

        switch (frame.op) {
            case OP.vCardList:

                frame.appendDataOut(db.getVcardNameList_BLE());

                break;
            case OP.DISCONNECT:
                dataOut = new byte[16];

                frame.appendDataOut(dataOut);

                break;
            default:
                break;
        }
    }

    /**
     * Builds a 16-byte answer whose first byte is the status and copies that byte into
     * frame.statusCode. The checks run in order and the first failing one sets the code; a zero
     * status lets storeDataOnReadComplete go ahead.
     */
    static void loadDataAfterReadOP(FrameController frame, DB db) {
        byte[] dataIn = frame.getDataIn();
        byte[] dataOut = null;

        switch (frame.op) {
            case OP.vCardWrite:
                dataOut = new byte[16];
                if (!db.isVcardSelected())
                    dataOut[0] = 35; // no VCard selected
                else if (!db.isLastVcardConfMatch(dataIn))
                    dataOut[0] = 34; // Wrong VCard
                else if (Vcard.isCSNfromRaw(dataIn)) // CSN can't be written
                    dataOut[0] = 2; // VCard has been overwrited

                frame.statusCode = dataOut[0];

                break;
            // A read that passes both checks returns the DB's own answer, and its first byte
            // becomes the status.
            case OP.vCardRead:
                dataOut = new byte[16];
                if (!db.isVcardSelected())
                    dataOut[0] = 35; // no VCard selected
                else if (!db.isLastVcardConfMatch(dataIn))
                    dataOut[0] = 34; // Wrong VCard
                else
                    dataOut = db.getVcardForBLE(dataIn);

                frame.statusCode = dataOut[0];

                break;
            // Deletion is done here rather than in storeDataOnReadComplete. The first 14 bytes of
            // dataIn identify the card, and their hex form is used for the in-use lookup.
            case OP.vCardDelete:
                dataOut = new byte[16];
                if (!db.isVcardSelected())
                    dataOut[0] = 35; // no VCard selected
                else if (!db.isLastVcardConfMatch(dataIn))
                    dataOut[0] = 34; // Wrong VCard
                else if (Vcard.isCSNfromRaw(dataIn) || db.isVcardOnline(Util.byteArrayToHexString(Util.subArray(dataIn, 0, 14), false))) // CSN or In Use VCard cannot be deleted
                    dataOut[0] = 2; // VCard has been overwrited
                else
                    dataOut = db.deleteVcard(dataIn);

                frame.statusCode = dataOut[0];

                break;

            case OP.vCardChangeKey:
                dataOut = new byte[16];
                if (!db.isVcardSelected())
                    dataOut[0] = 35; // no VCard selected
                else if (!db.isLastVcardConfMatch(dataIn))
                    dataOut[0] = 34; // Wrong VCard
                else if (Vcard.isCSNfromRaw(dataIn) || db.isVcardOnline(Util.byteArrayToHexString(Util.subArray(dataIn, 0, 14), false))) // CSN or In Use VCard cannot have its key changed
                    dataOut[0] = 2; // VCard has been overwrited

                frame.statusCode = dataOut[0];

                break;
            case OP.vCardSelect:

                boolean vCardExist = db.isVcardExist(Util.subArray(dataIn, 0, 14));

                dataOut = new byte[16];
                dataOut[0] = vCardExist ? (byte) 0x00 : (byte) 0x20; // unknown VCard
                frame.statusCode = dataOut[0];

                break;
            // The status is set only when a CSN+ card already exists; otherwise frame.statusCode
            // keeps whatever value it had.
            case CSNupgrade:
                dataOut = new byte[16];
                if (db.isCSNplusExist()) { // CSN+ already exists
                    dataOut[0] = 37;
                    frame.statusCode = dataOut[0];
                }

                break;
            case OP.vCardCreate:
                dataOut = new byte[16];
                byte[] vCard = Util.subArray(dataIn, 0, 14);

                if (Vcard.isCSNfromRaw(dataIn)) // CSN can't be set as in use
                    dataOut[0] = 2; // VCard has been overwrited
                else if (db.isVcardExist(vCard)) // Vcard already exist
                    dataOut[0] = 36; // Vcard already exist

                frame.statusCode = dataOut[0];
                break;
        }

        // Ops without a case leave dataOut null, so nothing is appended.
        if (dataOut != null) frame.appendDataOut(dataOut);
    }

    /**
     * Commits the operation checked earlier; a non-zero status leaves the DB unchanged for
     * change-key, create, write and CSN upgrade.
     */
    static void storeDataOnReadComplete(FrameController frame, DB db) {
        byte[] vCard;
        byte[] dataIn = frame.getDataIn();

        switch (frame.op) {
            // The in-use check is repeated before the key is replaced. dataIn holds the key slot
            // at byte 14 and the new 16-byte key from byte 16.
            case vCardChangeKey:
                if (frame.statusCode == 0 && !db.isVcardOnline(Util.byteArrayToHexString(Util.subArray(dataIn, 0, 14), false))) {
                    db.UpdateVcardKey(dataIn);
                    byte[] keySlot = Util.subArray(dataIn, 14, 1);

                    Crypto.changeKey(keySlot[0], Util.byteArrayToHexString(Util.subArray(dataIn, 16, 16), false));
                }

                break;

            // Loads the card's Kru into key slot 0 and its Kwu into slot 1, and records it as the
            // last selected card. Without keys, both slots are reset to the default key and the
            // recorded selection ends up empty.
            case vCardSelect:
                if (!db.isVcardExist(Util.subArray(dataIn, 0, 14))) break;

                vCard = Util.subArray(dataIn, 0, 14);
                Vcard v = db.getVcard(Util.byteArrayToHexString(vCard, false));
                String k0 = v.getKru();
                String k1 = v.getKwu();

                if (v == null || k0 == null || k1 == null) {
                    Crypto.changeKey((byte) 0x01, Crypto.K0_Default);
                    Crypto.changeKey((byte) 0x00, Crypto.K0_Default);
                    db.setLastVcardConf(Util.subArray(dataIn, 0, 14));
                    db.setLastVcardConf("");
                } else {
                    Crypto.changeKey((byte) 0x00, k0);
                    Crypto.changeKey((byte) 0x01, k1);
                    db.setLastVcardConf(vCard);
                }

                break;

            // After a successful create, the record of the last selected card is cleared.
            case vCardCreate:
                if (frame.statusCode == 0) {
                    db.createVcard(dataIn);
                    db.setLastVcardConf("");
                }

                break;
            case vCardWrite:
                if (frame.statusCode == 0) db.addUpdateVcards(dataIn, false);

                break;
            case vCardDelete:

                break;
            case CSNupgrade:
                if (frame.statusCode == 0) {
                    db.upgradeCSN(dataIn);
                }

                break;
        }

        // Write, key change, create, delete and CSN upgrade set the DB hash flag whatever the
        // status code was.
        if (isSomeDataEncoded(frame.op)) db.HASH_CALC_REQ = true;
    }

    private static boolean isSomeDataEncoded(int etdFramesOP) {
        switch (etdFramesOP) {
            case vCardWrite:
            case vCardChangeKey:
            case vCardCreate:
            case vCardDelete:
            case CSNupgrade:
                return true;
            default:
                return false;
        }
    }

}
