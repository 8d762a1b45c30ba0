package com.evrivo.developmentkit;

/**
 * One callback per read step. Step 3 also carries the key bytes and five int values with its
 * status.
 */
public interface OnMasterKeyRead {
    public void onReadThread1Completed(int STATUS, byte[] Master_KEY_CSN);//Pass the status of the MASTER_KEY_CSN reading

    public void onReadThread2Completed(int STATUS, byte[] NFC_CSN_PAYLOAD);//Pass the status of the NFC_CSN reading

    public void onReadThread3Completed(int STATUS, byte[] MASTER_KEY, int KEYCNT, int CHK_UNSHIFTED, int CHK_SHIFTED, int CARD_TYPE, int HELPER);//Pass the status of the Authentication and the key retreived from the chip

    public void onReadThread4Completed(int STATUS, byte[] customLogMessage);//Pass the status of the STATUS reading
}
