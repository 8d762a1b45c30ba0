package com.evrivo.developmentkit;

/**
 * The listed causes are distinct bits, so a value of 12 reads as 4 (Cover Detached) plus 8
 * (Accelerometer Gen Ex1). Test each with cause & bit.
 */
public interface OnIntrusionDetected {
    /**
     *
     * @param cause can be either a tamper or intrusion detection. The possible causes include:
     *              1 - Latch Gone
     *              2 - Latch Inconsistent State
     *              4 - Cover Detached
     *              8 - Accelerometer Gen Ex1
     *              16 - Accelerometer Gen Ex2
     *              32 - NFC Not MultiFunc
     *              64 - NFC Reg Mismatch
     *              128 - NFC Tag FW Incorrect
     *              256 - NFC EEPROM Mismatch
     *              512 - Accelerometer General
     *              1024 - Accelerometer Same
     *              2048 - Accelerometer Diff
     */
    void onTamperAndIntrusionDetected(int cause);
}
