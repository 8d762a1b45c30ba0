package com.evrivo.developmentkit;

public final class ArcBlueStatusCode {
    /**
     * OK: everything is good.
     */
    public static final int OK = 0;

    /**
     * AUTH_ERROR: mutual authentication failed.
     */
    public static final int AUTH_ERROR = 0x01;

    /**
     * BAD_PARAM_DATA: bad length or data.
     */
    public static final int BAD_PARAM_DATA = 0x02;

    /**
     * BAD_FRAME_COUNT: bad session key symetric frame counter.
     */
    public static final int BAD_FRAME_COUNT = 0x03;

    /**
     * INIT_AUTHEN: no mutual authenticate done.
     */
    public static final int INIT_AUTHEN = 0x05;

    /**
     * NO_ACTIVE_DEVICE: user select no active device.
     */
    public static final int NO_ACTIVE_DEVICE = 0x06;

    /**
     * NO_DEVICE_EVER_FOUND: no device ever found.
     */
    public static final int NO_DEVICE_EVER_FOUND = 0x07;

    /**
     * NEED_BLUETOOTH_PERMISSION: App is using Bluetooth LE but no permission.
     */
    public static final int NEED_BLUETOOTH_PERMISSION = 0x08;

    /**
     * BLUETOOTH_DISABLED: Bluetooth is disabled.
     */
    public static final int BLUETOOTH_DISABLED = 0x09;

    /**
     * BLE_COMM_COOLING: BLE communication is cooling.
     */
    public static final int BLE_COMM_COOLING = 0x0A;

    /**
     * NO_CARD_MATCHING_SITECODE: no card matches the sitecode.
     */
    public static final int NO_CARD_MATCHING_SITECODE = 0x0B;

    /**
     * NOT_SCANNING: scan is stopped.
     */
    public static final int NOT_SCANNING = 0x0C;

    /**
     * NOT_ACTIVATED: ArcBlue SDK was not activated or need to re-activate.
     */
    public static final int NOT_ACTIVATED = 0x0D;

    /**
     * BLUETOOTH_ERROR: An error has occurred when using the BLE system.
     */
    public static final int BLUETOOTH_ERROR = 0x0E;

    /**
     * DB_CACULATING_HASH: Internal error when caculating hash-sum of database file.
     */
    public static final int DB_CACULATING_HASH = 0x0F;

    /**
     * STID_SETTING_BUSY
     */
    public static final int STID_SETTING_BUSY = 0x11;

    /**
     * ALREADY_CONNECTED: A reader is already connected
     */
    public static final int ALREADY_CONNECTED = 0x12;

    /**
     * ALREADY_SCANNING
     */
    public static final int ALREADY_SCANNING = 0x13;

    /**
     * BAD_KEY: no have G key or bad card key
     */
    public static final int BAD_KEY = 0x14;

    /**
     * CONNECTION_ERR: an error has occurred when trying to communicate with an active device.
     */
    public static final int CONNECTION_ERR = 0x15;

    /**
     * INTEGRITY_ERROR
     */
    public static final int INTEGRITY_ERROR = 0x1E;

    /**
     * APPLICATION_TAMPERED: We detected that you application had been tampered
     */

    public static final int APPLICATION_TAMPERED = 0x34;

    /**
     * DEBUGGER_DETECTED: We detected that a debugger is attached
     */

    public static final int DEBUGGER_DETECTED = 0x33;

    /**
     * PERMISSIONS_SECURITY_BREACH
     */
    public static final int PERMISSIONS_SECURITY_BREACH= 0x35;

    /**
     * EMULATOR_DETECTED
     */
    public static final int EMULATOR_DETECTED= 0x36;

    public static final int ON_AUTH_NOT_ALLOWED_SCREEN= 0x4D;

    /**
     * DB_TAMPERED
     */
    public static final int DB_TAMPERED= 0x37;

    public static final int ROOT_DETECTED = 0x38;

    public static final int SITECODE_NOT_EXIST = 0x32;

    public static final int VCARD_NOT_EXIST = 0x20;

    public static final int VCARD_SELECTED_MISMATCH = 0x22;

    public static final int VCARD_NOT_SELECTED = 0x23;

    public static final int VCARD_ALREADY_EXIST = 0x24;

    public static final int CSN_UPGRADED = 0x25;

    public static final int APDU_LENGTH_ERROR = 0x7E;

    public static final int PERMISSION_DENIED = 0x6C;

    public static final int AUTHENTICATION_ERROR = 0xAE;

    public static final int MOBILE_ID_INSTALLED = 0x4E;

    public static final int UNKNOWN = 0x63;

}
