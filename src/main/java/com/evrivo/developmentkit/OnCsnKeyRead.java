package com.evrivo.developmentkit;

/**
 * Per the notes, the Thread1 payload is 36 bytes (16 + 20) and the Thread2 payload is 4 bytes.
 */
public interface OnCsnKeyRead {
    void onReadThread1Completed(int STATUS, byte[] MASTER_KEY_CSN);//when the Thread1 has extracted the MASTER_KEY_CSN from the device, the payload will contain
    //  (16 bytes for MASTER_KEY_CSN) + (20 bytes for hashed MasterKey)

    void onReadThread2Completed(int STATUS, byte[] NFC_CSN_PAYLOAD);//when the Thread2 has extracted the CSN from the device, the payload will contain (4 bytes for CSN)
}
