package com.evrivo.developmentkit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing Reader config and RSSI
 * */
public final class ArcBlueDevice{

    /**
     * updateRSSi drops the oldest sample beyond this size. It matches the 6 samples getRSSI
     * requires with a null context.
     */
    private int listRSSI_SIZE = 6;						// Arithmetic mean of 6 RSSI samples
    private static final int DISTANCE_DEFAULT = 99999;	// Default BLE distance in cm
    /**
     * Lies below RSSI_MIN, so no sample accepted by update can equal it. It marks "not enough
     * data".
     */
    private static final int RSSI_DEFAULT = -999;		// Default BLE RSSI
    /**
     * The accepted range -99 to -3 is inclusive at both ends.
     */
    private static final int RSSI_MAX = -3;				// BLE RSSI MAX
    private static final int RSSI_MIN = -99;			// BLE RSSI MIN
    /**
     * Milliseconds. With no accepted advert for 3 s, runAutoDisable clears isEnabled.
     */
    private static final int AUTO_DISABLE_TIMEOUT = 3000;
    private static final byte CAT_READER = 1;		// Reader
    private static final byte CAT_ENCODER = 2;		// Encoder

    /**
     * getTypeCategory returns these values. SSCP is 4 and OSDP is 3.
     */
    static final int READER_TYPE_CATEGORY_MIFARE = 2;
    static final int READER_TYPE_CATEGORY_OSDP= 3;
    static final int READER_TYPE_CATEGORY_SSCP= 4;

    private static final int READER_TYPE_ARCS = 0;		//Used to distinguish type of READER category
    private static final int READER_TYPE_ARC1S = 1;	//Used to distinguish type of READER category

    /**
     * Passing this makes isReadyForRemote compare the device's button address with itself.
     */
    private static final byte BUTTON_ADR_IGNORE = (byte) 0xFF;	// To ignore BLE button address check at runtime

    private boolean isEnabled = false;					// Cleared when no advertising is received before the timeout
    private byte cDataReaderType;							// Reader (0x10 and above) or Encoder type
    private byte[] randR = new byte[16];					// 16 Byte Random sent
    private byte[] addr = new byte[6];					// MAC Addr

    private ArcBlue aBlue;
    private byte Category;								// Reader or Encoder
    private byte cDataReaderFirmware;						// Reader or Encoder firmware
    private byte cDataBTfirmware;							// BLE Firmware
    private byte[] Sitecode = new byte[2];				// SITECODE
    private boolean unlock4Vcard;							// unlock4Vcard
    private boolean unlock4Conf;							// unlock4Conf
    private short RSSIThresh;								// The RSSI Threshold
    private byte buttonAddress;							// Badge press Button ADDRESS
    private boolean isHandAllowed;						// Enabled Hand
    private boolean isButtonAllowed;					// Enabled Badge press Button
    private boolean isTapTapAllowed;						// Enabled TapTap
    private boolean isAutoAllowed;						// Enabled AUTO unlock
    private boolean isHandPlaced;							// Hand on or off
    private boolean isContactAllowed;						// Enabled Badge contact
    private byte ContactRSSI = 0;						// Badge contact RSSI
    private byte HandRSSI = 0;							// Hand on RSSI
    private byte TapTapRSSI = 0;						// TapTap enabled RSSI
    private byte RemoteRSSI = 0;						// Badge press enabled RSSI
    private byte AutoRSSI = 0;							// Auto enabled RSSI
    /**
     * Oldest sample first, newest last.
     */
    private ArrayList<Integer> listRSSI;				// List of RSSI
    private BluetoothDevice device;					// Device detected
    private Context ctx;
    private byte[] adConfData;
    private boolean isWaitingForConn;
    private boolean CSNbit;
    private boolean isConnected;
    /**
     * new Handler() binds to the Looper of the thread that builds this object. Construction
     * therefore needs a Looper thread, and runAutoDisable runs on that thread.
     */
    private Handler handAutoDisable = new Handler();

    private Runnable runAutoDisable = new Runnable() {
        @Override
        public void run() {
            isEnabled = false;
        }
    };

    /**
     * Column count of every threshold table and of the parsed preference array.
     */
    static final int ARC_TYPES = 2;

    private static final int CONTACT_RSSI_ENCODER = -45; // Default RSSI threshold for encoder
    /**
     * Also the row count when the threshold preference string is parsed.
     */
    final static int CONTACT_THRESHOLD_LEVELS = 5; // [level 0 to 4]
    /**
     * Generic contact thresholds in dBm, used when there is no saved preference and no model key
     * matches. The row is the contact level and the column comes from isARCSorARC1S. A less
     * negative value means the phone must be closer. Row 4 also gives the 1 m reference RSSI for
     * distance.
     */
    private final static int CONTACT_RSSI_READER_VER8[][] =
            {
                    // ARCS              ARC1S
                    { -45, -56 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -49, -57 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -52, -59 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -56, -64 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -64, -74 }  // Row 4 - Remote ARCS & Remote ARC1S
            };

    /**
     * Per-model table with the same 5 x 2 layout as CONTACT_RSSI_READER_VER8, chosen through
     * contactThresholdsMap.
     */
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A3[][] =
            {
                    { -34, -38 },
                    { -35, -40 },
                    { -37, -42 },
                    { -39, -46 },
                    { -46, -56 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A5[][] =
            {
                    { -49, -51 },
                    { -51, -54 },
                    { -52, -56 },
                    { -56, -62 },
                    { -64, -75 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A5_2017[][] =
            {
                    { -31, -35 },
                    { -32, -37 },
                    { -34, -40 },
                    { -37, -44 },
                    { -42, -56 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_J3[][] =
            {
                    { -8, -9 },
                    { -8, -9 },
                    { -9, -9 },
                    { -10, -10 },
                    { -20, -28 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_J5[][] =
            {
                    { -34, -48 },
                    { -36, -51 },
                    { -38, -53 },
                    { -43, -59 },
                    { -54, -72 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S4[][] =
            {
                    { -44, -45 },
                    { -46, -47 },
                    { -47, -49 },
                    { -50, -52 },
                    { -58, -61 }
            };


    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S6[][] =
            {
                    { -47, -53 },
                    { -49, -56 },
                    { -50, -58 },
                    { -54, -62 },
                    { -62, -73 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S7[][] =
            {
                    { -49, -49 },
                    { -51, -51 },
                    { -53, -54 },
                    { -58, -58 },
                    { -69, -70 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S7_EDGE[][] =
            {
                    { -43, -55 },
                    { -45, -56 },
                    { -46, -57 },
                    { -49, -59 },
                    { -57, -65 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S8[][] =
            {
                    { -44, -56 },
                    { -46, -58 },
                    { -48, -60 },
                    { -53, -64 },
                    { -64, -74 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_N6[][] =
            {
                    { -47, -55 },
                    { -50, -58 },
                    { -52, -60 },
                    { -56, -65 },
                    { -63, -78 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_L09[][] =
            {
                    { -47, -45 },
                    { -49, -47 },
                    { -50, -49 },
                    { -53, -53 },
                    { -61, -63 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_N6P[][] =
            {
                    { -49, -54 },
                    { -51, -56 },
                    { -53, -57 },
                    { -56, -61 },
                    { -60, -64 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_LG_G3[][] =
            {
                    { -42, -58 },
                    { -43, -59 },
                    { -45, -60 },
                    { -48, -62 },
                    { -55, -68 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P8_LITE[][] =
            {
                    { -33, -37 },
                    { -34, -39 },
                    { -36, -42 },
                    { -38, -46 },
                    { -45, -58 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_6[][] =
            {
                    { -44, -67 },
                    { -45, -67 },
                    { -47, -67 },
                    { -49, -67 },
                    { -56, -67 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_PIXEL_2[][] =
            {
                    { -48, -60 },
                    { -49, -60 },
                    { -51, -60 },
                    { -53, -61 },
                    { -60, -62 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20_PRO[][] =
            {
                    { -35, -48 },
                    { -37, -49 },
                    { -39, -49 },
                    { -44, -51 },
                    { -55, -54 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P_SMART_2019[][] =
            {
                    { -34, -48 },
                    { -36, -50 },
                    { -38, -51 },
                    { -42, -55 },
                    { -51, -63 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_Y6_2019[][] =
            {
                    { -32, -44 },
                    { -35, -45 },
                    { -37, -47 },
                    { -43, -50 },
                    { -56, -57 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_8X[][] =
            {
                    { -40, -49 },
                    { -41, -50 },
                    { -43, -51 },
                    { -45, -53 },
                    { -53, -59 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20_LITE[][] =
            {
                    { -38, -59 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -41, -60 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -44, -61 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -50, -63 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -65, -67 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_10[][] =
            {
                    { -39, -47 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -41, -48 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -42, -49 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -44, -51 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -51, -56 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_ASUS_ZENFONE_4_MAX_PLUS[][] =
            {
                    { -45, -56 },
                    { -46, -56 },
                    { -48, -57 },
                    { -51, -59 },
                    { -59, -63 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_XZ2[][] =
            {
                    { -59, -47 },
                    { -60, -50 },
                    { -62, -52 },
                    { -64, -56 },
                    { -70, -67 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S9_PLUS[][] =
            {
                    { -41, -51 },
                    { -43, -53 },
                    { -45, -54 },
                    { -49, -57 },
                    { -60, -65 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_REDMI_NOTE_5[][] =
            {
                    { -42, -52 },
                    { -43, -53 },
                    { -45, -54 },
                    { -48, -56 },
                    { -55, -62 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_XA[][] =
            {
                    { -41, -48 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -43, -50 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -45, -52 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -49, -56 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -58, -65 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_X_COMPACT[][] =
            {
                    { -44, -56 },
                    { -45, -57 },
                    { -46, -59 },
                    { -48, -61 },
                    { -52, -68 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_VIEW_10[][] =
            {
                    // ARCS              ARC1S
                    { -55, -43 },
                    { -55, -45 },
                    { -56, -46 },
                    { -57, -49 },
                    { -60, -56 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A8_2018[][] =
            {
                    { -35, -49 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -36, -49 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -38, -50 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -40, -51 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -46, -53 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20[][] =
            {
                    { -36, -53 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -39, -54 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -42, -55 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -47, -57 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -61, -61 }  // Row 4 - Remote ARCS & Remote ARC1S
            };


    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_NOTE_9[][] =
            {
                    { -43, -54 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -45, -55 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -47, -57 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -50, -59 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -58, -65 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_7X[][] =
            {
                    { -36, -50 },
                    { -38, -52 },
                    { -40, -53 },
                    { -45, -56 },
                    { -56, -64 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P_SMART[][] =
            {
                    { -30, -41 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -32, -41 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -33, -42 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -37, -43 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -44, -47 },  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_MATE_10_PRO[][] =
            {
                    { -29, -48 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -32, -49 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -34, -50 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -39, -51 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -51, -56 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_8[][] =
            {
                    // ARCS              ARC1S
                    { -40, -53 },   // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -42, -54 },   // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -44, -55 },   // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -49, -58 },   // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -59, -64 }    // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_NOTE_8[][] =
            {
                    { -53, -54 },
                    { -54, -57 },
                    { -55, -59 },
                    { -58, -64 },
                    { -65, -77 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_LG_V30[][] =
            {
                    { -44, -52 },   // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -45, -53 },   // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -47, -55 },   // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -51, -57 },   // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -60, -64 }    // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_6A_HOLLY4[][] =
            {
                    { -42, -51 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -43, -52 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -45, -53 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -47, -54 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -53, -58 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_5C[][] =
            {
                    { -45, -53 },
                    { -47, -54 },
                    { -48, -55 },
                    { -50, -57 },
                    { -56, -61 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_EXPERIA_E5[][] =
            {
                    { -53, -53 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -54, -55 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -56, -57 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -59, -61 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -67, -72 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HTC_U11[][] =
            {
                    { -53, -62 },
                    { -54, -63 },
                    { -55, -64 },
                    { -58, -66 },
                    { -64, -72 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_ONEPLUS_5[][] =
            {
                    { -45, -51 },
                    { -47, -52 },
                    { -49, -54 },
                    { -53, -56 },
                    { -63, -63 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_LG_G6[][] =
            {
                    { -55, -57 },
                    { -55, -58 },
                    { -55, -59 },
                    { -56, -61 },
                    { -58, -66 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P10[][] =
            {
                    { -41, -51 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -42, -51 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -43, -51 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -46, -52 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -52, -53 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_MOTOG5[][] =
            {
                    { -35, -50 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -37, -51 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -39, -53 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -43, -55 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -53, -61 }   // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_LG_K10_2017[][] =
            {
                    { -40, -50 },
                    { -42, -52 },
                    { -44, -54 },
                    { -47, -57 },
                    { -56, -67 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_WIKO_WIM_LITE[][] =
            {
                    { -44, -57 },
                    { -46, -58 },
                    { -48, -59 },
                    { -52, -61 },
                    { -62, -67 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL_2_XL[][] =
            {
                    { -52, -58 },
                    { -53, -59 },
                    { -55, -60 },
                    { -57, -63 },
                    { -64, -68 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_9_LITE[][] =
            {
                    { -40, -52 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -42, -53 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -43, -53 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -46, -55 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -52, -58 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_ONEPLUS_3T[][] =
            {
                    { -41, -53 },
                    { -43, -54 },
                    { -44, -55 },
                    { -47, -57 },
                    { -54, -61 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL[][] =
            {
                    { -49, -56 },
                    { -50, -57 },
                    { -52, -58 },
                    { -54, -60 },
                    { -59, -66 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_MOTO_Z[][] =
            {
                    { -38, -45 },
                    { -39, -46 },
                    { -40, -46 },
                    { -42, -48 },
                    { -46, -51 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_ASUS_ZENFONE_3[][] =
            {
                    { -39, -51 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -40, -52 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -41, -53 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -44, -54 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -50, -58 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL_XL[][] =
            {
                    { -41, -50 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -42, -52 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -43, -53 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -45, -55 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -50, -61 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_GGL_NEXUS_5X[][] =
            {
                    { -27, -38 },
                    { -28, -39 },
                    { -30, -41 },
                    { -33, -44 },
                    { -42, -51 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_VIEW_20[][] =
            {
                    { -40, -50 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -42, -51 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -43, -51 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -46, -53 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -54, -56 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S10[][] =
            {
                    { -44, -47 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -45, -49 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -46, -51 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -48, -55 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -53, -64 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_8_1[][] =
            {
                    { -38, -49 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -39, -50 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -40, -51 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -42, -52 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -48, -55 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_10[][] =
            {
                    { -32, -43 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -35, -44 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -37, -45 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -43, -47 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -57, -51 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_POCOPHONE_F1[][] =
            {
                    { -36, -49 },
                    { -38, -51 },
                    { -40, -53 },
                    { -44, -57 },
                    { -55, -66 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_MI_A2[][] =
            {
                    { -35, -47 },
                    { -37, -48 },
                    { -39, -50 },
                    { -42, -53 },
                    { -51, -60 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_Z1[][] =
            {
                    { -42, -48 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -43, -49 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -44, -51 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -45, -55 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -49, -63 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_G7[][] =
            {
                    { -35, -44 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -36, -45 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -38, -47 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -41, -50 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -49, -50 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_G7_PLUS[][] =
            {
                    { -35, -44 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -36, -45 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -38, -47 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -41, -50 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -49, -59 }  // Row 4 - Remote ARCS & Remote ARC1S
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A20E[][] =
            {
                    { -30, -46 },
                    { -31, -47 },
                    { -32, -47 },
                    { -34, -49 },
                    { -40, -53 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A40[][] =
            {
                    { -31, -44 },
                    { -32, -45 },
                    { -34, -46 },
                    { -37, -48 },
                    { -44, -52 }
            };
    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P30_PRO[][] =
            {
                    { -26, -45 }, // Row 0 - Card type MIFARE CLASSIC & MIFARE PLUS (SL2)
                    { -30, -47 }, // Row 1 - Card type DESFIRE & MIFARE PLUS (SL3)
                    { -33, -48 }, // Row 2 - Card type HCE & HCE Passive & Ultralight SC
                    { -39, -52 }, // Row 3 - Card type MIFARE ULTRALIGHT & ULTRALIGHT EV1
                    { -55, -60 }  // Row 4 - Remote ARCS & Remote ARC1S
            };

    private final static int DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_REDMI_NOTE_7[][] =
            {
                    { -35, -48 },
                    { -37, -49 },
                    { -39, -50 },
                    { -43, -53 },
                    { -53, -60 }
            };


    // Combine map
    private static final Map<String, int[][]> contactThresholdsMap;

    static {
        // Contact RSSI (Building map)
        Map<String, int[][]> aMap= new HashMap<>();
        // Keys are matched as substrings of Hardware.getSmartphoneModel(), not compared for
        // equality.
        aMap.put("SM-A320FL", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A3);
        aMap.put("SM-A500F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A5);
        aMap.put("SM-A520F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A5_2017);
        aMap.put("SM-J320F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_J3);
        aMap.put("SM-J530F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_J5);
        aMap.put("GT-I9505", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S4);
        aMap.put("SM-G920F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S6);
        aMap.put("SM-G930F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S7);
        aMap.put("SM-G935F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S7_EDGE);
        aMap.put("SM-G950F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S8);
        aMap.put("NEXUS 6", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_N6);
        aMap.put("EVA-L09", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_L09);
        aMap.put("GOOGLE1", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_N6P);
        aMap.put("LG-H830", DEFAULT_CONTACT_RSSI_READER_VER8_LG_G3);
        aMap.put("ALE-L21", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P8_LITE);
        aMap.put("TA-1033", DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_6);
        aMap.put("GOOGLE4", DEFAULT_CONTACT_RSSI_READER_VER8_PIXEL_2);
        aMap.put("CLT-L09", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20_PRO);
        aMap.put("POT-LX1", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P_SMART_2019);
        aMap.put("MRD-LX1N", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_Y6_2019);
        aMap.put("JSN-L21", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_8X);
        aMap.put("ANE-LX1", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20_LITE);
        aMap.put("COL-L29", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_10);
        aMap.put("ASUS_X015D", DEFAULT_CONTACT_RSSI_READER_VER8_ASUS_ZENFONE_4_MAX_PLUS);
        aMap.put("H8266", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_XZ2);
        aMap.put("SM-G965F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S9_PLUS);
        aMap.put("REDMINOTE5", DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_REDMI_NOTE_5);
        aMap.put("F3111", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_XA);
        aMap.put("F6321", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_X_COMPACT);
        aMap.put("BLK-L09", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_VIEW_10);
        aMap.put("SM-A530F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A8_2018);
        aMap.put("EML-L09", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P20);
        aMap.put("SM-N960F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_NOTE_9);
        aMap.put("BND-L21", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_7X);
        aMap.put("FIG-LX1", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P_SMART);
        aMap.put("BLA-L29", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_MATE_10_PRO);
        aMap.put("TA-1012", DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_8);
        aMap.put("SM-N950F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_NOTE_8);
        aMap.put("LG-H930", DEFAULT_CONTACT_RSSI_READER_VER8_LG_V30);
        aMap.put("DLI-L22", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_6A_HOLLY4);
        aMap.put("NEM-L21", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_5C);
        aMap.put("F3311", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_EXPERIA_E5);
        aMap.put("HTC U11", DEFAULT_CONTACT_RSSI_READER_VER8_HTC_U11);
        aMap.put("ONEPLUS A5", DEFAULT_CONTACT_RSSI_READER_VER8_ONEPLUS_5);
        aMap.put("LG-H870DS", DEFAULT_CONTACT_RSSI_READER_VER8_LG_G6);
        aMap.put("VTR-L09", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P10);
        aMap.put("MOTO G 5", DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_MOTOG5);
        aMap.put("LG-M250", DEFAULT_CONTACT_RSSI_READER_VER8_LG_K10_2017);
        aMap.put("WIM LITE", DEFAULT_CONTACT_RSSI_READER_VER8_WIKO_WIM_LITE);
        aMap.put("GOOGLE5", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL_2_XL);
        aMap.put("LLD-AL10", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_9_LITE);
        aMap.put("ONEPLUS A3003", DEFAULT_CONTACT_RSSI_READER_VER8_ONEPLUS_3T);
        aMap.put("GOOGLE2", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL);
        aMap.put("XT1650", DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_MOTO_Z);
        aMap.put("ASUS_Z012DA", DEFAULT_CONTACT_RSSI_READER_VER8_ASUS_ZENFONE_3);
        aMap.put("GOOGLE3", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_PIXEL_XL);
        aMap.put("NEXUS 5X", DEFAULT_CONTACT_RSSI_READER_VER8_GGL_NEXUS_5X);
        aMap.put("PCT-L29", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_HONOR_VIEW_20);
        aMap.put("SM-G973F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_S10);
        aMap.put("NOKIA 8.1", DEFAULT_CONTACT_RSSI_READER_VER8_NOKIA_8_1);
        aMap.put("L4113", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_10);
        aMap.put("POCOPHONE", DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_POCOPHONE_F1);
        aMap.put("MI A2", DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_MI_A2);
        aMap.put("G8341", DEFAULT_CONTACT_RSSI_READER_VER8_SONY_XPERIA_Z1);
        aMap.put("SM-A202F", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A20E);
        aMap.put("SM-A405FN", DEFAULT_CONTACT_RSSI_READER_VER8_SAM_A40);
        aMap.put("VOG-L29", DEFAULT_CONTACT_RSSI_READER_VER8_HUAW_P30_PRO);
        aMap.put("MOTO G(7) PLUS", DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_G7_PLUS);
        aMap.put("MOTO G(7)", DEFAULT_CONTACT_RSSI_READER_VER8_MOTOROLA_G7);
        aMap.put("REDMINOTE7", DEFAULT_CONTACT_RSSI_READER_VER8_XIAOMI_REDMI_NOTE_7);
        // The map cannot be changed after class initialisation. The arrays it holds are the shared
        // static tables themselves.
        contactThresholdsMap = Collections.unmodifiableMap(aMap);
    }
    /********************************************************************************************
     *
     *
     *					CONSTRUCTORS
     *
     *******************************************************************************************/
    protected ArcBlueDevice(Context ctx, BluetoothDevice b, int rssi, byte[] confData, ArcBlue aBlue){
        // The first sample is added without the -99 to -3 range check that update applies. The
        // caller's confData array is stored, not copied, and must hold at least 10 bytes.
        this.ctx = ctx;
        this.aBlue = aBlue;
        resetAutoDisable();
        this.device = b;
        listRSSI = new ArrayList<Integer>();
        listRSSI.add(rssi);
        deConfData(confData);
        adConfData=confData;
    }

    /**
     * Clone Constructor
     * Used to create ouside list form inside list.
     * */
    private ArcBlueDevice(Context ctx, BluetoothDevice b, List<Integer> listRSSI, byte[] confData, boolean isEnabled, ArcBlue aBlue){
        // Copies the config bytes and RSSI samples, so later updates to the source do not reach
        // the copy. Context, device and aBlue are shared. A disabled source gives a disabled copy
        // with no timer. An enabled one gets a fresh 3 s timer on its own Handler.
        this.ctx = ctx;
        this.device = b;
        this.aBlue = aBlue;
        if(isEnabled)
            resetAutoDisable();
        this.isEnabled = isEnabled;

        //Clone data
        adConfData = new byte[confData.length];
        for (int i = 0; i < confData.length; i++) {
            adConfData[i]=confData[i];
        }

        //Clone list
        this.listRSSI = new ArrayList<Integer>();
        if(listRSSI!=null){
            if(listRSSI.size()>0){
                for (Integer integer : listRSSI) {
                    this.listRSSI.add(integer);
                }
            }
        }
        deConfData(this.adConfData);
    }

    /**
     * An advert with RSSI outside -99 to -3 dBm is dropped whole. The timeout is not reset and
     * neither device nor configuration is replaced, so a run of them lets isEnabled fall after 3
     * s.
     */
    void update(BluetoothDevice  b, int rssi,byte[] confData){
        if(rssi>=RSSI_MIN && rssi<=RSSI_MAX){
            resetAutoDisable();
            this.device = b;
            deConfData(confData);
            updateRSSi(rssi);
            // Keeps the caller's array itself, not a copy.
            adConfData=confData;
        }
    }

    /**
     * Used to create ouside list form inside list.
     * */
    @Override
    protected ArcBlueDevice clone(){
        // Built through the private constructor, not Object.clone. randR, addr and isConnected are
        // not carried over: the copy starts with new zeroed arrays and isConnected false.
        return new ArcBlueDevice(ctx, device, listRSSI, adConfData, isEnabled, aBlue);
    }

    /********************************************************************************************
     *
     *
     *					PRIVATE
     *
     *******************************************************************************************/

    private void deConfData(byte[] confData){
        // The comparison is on a signed byte, so type bytes 0x80 to 0xFF are negative and are
        // decoded as an encoder.
        if(confData[0]>=0x10){
            //Reader
            Category = CAT_READER;
            deConfData_R(confData);
        }
        else{
            Category = CAT_ENCODER;
            deConfData_E(confData);
        }

    }

    /**
     * The encoder layout uses bytes 0-3 and 9 only, so the array still needs at least 10 bytes.
     * Reader-only fields keep the values left by any earlier decode.
     */
    private void deConfData_E(byte[] confData){
        cDataReaderType=confData[0];
        cDataReaderFirmware=confData[1];
        cDataBTfirmware=confData[2];
        unlock4Vcard = ((confData[3] & 0x01)==0x01)?(true):(false);
        unlock4Conf = ((confData[3]>>1 & 0x01)==0x01)?(true):(false);
        isWaitingForConn = Util.getBitLogic(confData[9], 2);
    }

    /**
     * Reader advert layout: byte 0 type (0x10 and up), 1 reader firmware, 2 BLE firmware, 3 option
     * flags and button address, 4 allowed unlock modes, 5-6 site code, 7-8 threshold word, 9
     * status. The array must hold at least 10 bytes. isWaitingForConn is not set here and keeps
     * its earlier value.
     */
    private void deConfData_R(byte[] confData){
        cDataReaderType=confData[0];
        cDataReaderFirmware=confData[1];
        cDataBTfirmware=confData[2];
        unlock4Vcard = (Util.getBitLogic(confData[3], 0));
        unlock4Conf = (Util.getBitLogic(confData[3], 1));
        CSNbit = Util.getBitLogic(confData[3], 2);
        // The cast widens byte 3 with sign extension before Util.getBits reads it with arguments 6
        // and 2. isReadyForRemote compares the result with the requested address.
        buttonAddress = Util.getBits((short)confData[3], 6, 2);

        isHandAllowed = (Util.getBitLogic(confData[4], 0));
        isContactAllowed = (Util.getBitLogic(confData[4], 1));
        isButtonAllowed = (Util.getBitLogic(confData[4], 2));
        isTapTapAllowed = (Util.getBitLogic(confData[4], 3));
        isAutoAllowed = (Util.getBitLogic(confData[4], 4));

        // The site code keeps advert order, byte 5 first and byte 6 second, which is the order
        // getSiteCode_string prints in hex.
        Sitecode[1]=confData[6];
        Sitecode[0]=confData[5];

        // Byte 7 becomes the high half and byte 8 the low half of one 16-bit word. For example,
        // 0x01 and 0x23 give 0x0123.
        RSSIThresh = (short)Util.absByte(confData[7]);
        RSSIThresh<<=8;
        RSSIThresh |= Util.absByte(confData[8]);
        // Fields are taken with Util.getBits as (0,2) contact, (2,3) hand, (5,2) tap-tap, (8,2)
        // remote, (11,2) auto. ContactRSSI then selects a threshold row. The others go through the
        // switches below to a limit in centimetres.
        ContactRSSI = Util.getBits(RSSIThresh, 0, 2);
        HandRSSI = Util.getBits(RSSIThresh, 2, 3);
        TapTapRSSI = Util.getBits(RSSIThresh, 5, 2);
        RemoteRSSI = Util.getBits(RSSIThresh, 8, 2);
        AutoRSSI = Util.getBits(RSSIThresh, 11, 2);

        // Read again from every advert, so isReadyForHand follows the latest hand state.
        isHandPlaced = (((confData[9]>>1) & 0x01)==0x01)?(true):(false);
    }

    private void updateRSSi(int rssi){
        // Repeats the range check, so this method never adds a sample outside -99 to -3.
        if(rssi<=RSSI_MAX && rssi>=RSSI_MIN){
            if(listRSSI.size()<listRSSI_SIZE)
                listRSSI.add(rssi);
            else{
                // remove(0) resolves to remove(int index). It drops the oldest sample, so the list
                // keeps at most listRSSI_SIZE newest values, oldest first.
                listRSSI.remove(0);
                listRSSI.add(rssi);
            }
        }
    }


    /********************************************************************************************
     *
     *
     *					PROTECTED
     *
     *******************************************************************************************/

    boolean isEncoder() {
        return Category==CAT_ENCODER;
    }

    boolean isReader() {
        return Category==CAT_READER;
    }

    protected BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    String getAddress() {
        return device.getAddress();
    }

    /**
     * Return the last RSSI if it reaches the contact threshold, otherwise the mean of the
     * received RSSI, or -999 if not enough values.
     *
     * @return int
     * */
    int getRSSI(Context c) {
        // Returns the newest sample at once when it already meets the contact threshold, so one
        // strong advert counts without waiting for the window to fill. Otherwise the window mean
        // is returned, or RSSI_DEFAULT (-999) while fewer than nBacqMax samples are held.
        int nBacqMax=0;
        // A null context skips the preferences and the screen check, and requires 6 samples, the
        // same as the window size.
        if(c!=null) {
            // Return nBacqNor if screen on
            nBacqMax=ArcblueSPref.getNBacqNor();
            // If the screen state cannot be read, the exception is swallowed and the screen-on
            // sample count stays in force.
            try {
                if(!Hardware.isScreenOn(c))
                    // Return nBacqSleep if screen off
                    nBacqMax=ArcblueSPref.getNBacqSleep();
            } catch (Exception e){
                //Nothing to do
            }
        }
        else
            nBacqMax=6;
        if(listRSSI!=null && listRSSI.size()!=0){
            // cDataReaderFirmware is a signed byte, so values 0x80 and above are negative and take
            // the older-firmware branch. From firmware 8 the advertised contact level picks the
            // threshold row directly. Below 8, only row 0 or row 3 is used.
            if(cDataReaderFirmware>=8){
                if(listRSSI.get(listRSSI.size()-1).intValue()>=getDEFAULT_CONTACT_RSSI_READER(ContactRSSI,isARCSorARC1S()))
                    return listRSSI.get(listRSSI.size()-1).intValue();
            }
            else{
                // getContactRSSI reduces the level to bit 0 here. Clear selects row 0, the
                // strongest signal required; set selects row 3.
                if(getContactRSSI()==0){
                    if(listRSSI.get(listRSSI.size()-1).intValue()>=getDEFAULT_CONTACT_RSSI_READER(0,isARCSorARC1S()))
                        return listRSSI.get(listRSSI.size()-1).intValue();
                }
                else{
                    if(listRSSI.get(listRSSI.size()-1).intValue()>=getDEFAULT_CONTACT_RSSI_READER(3,isARCSorARC1S()))
                        return listRSSI.get(listRSSI.size()-1).intValue();
                }
            }
            // Worked example: window -60, -58, -62, -59, -61, -60, nBacqMax 6, threshold -56. The
            // newest sample, -60, is below -56, so the mean is returned: -360 / 6 = -60.
            if(listRSSI.size()<nBacqMax) {
                return RSSI_DEFAULT;
            } else if (listRSSI.size()>=nBacqMax) {
                int[] intListRSSI = new int[nBacqMax];
                for (int i = 0; i < nBacqMax; i++) {
                    intListRSSI[i] = listRSSI.get(listRSSI.size() - nBacqMax + i);
                }
                return Util.getArithmeticMean(intListRSSI);
            }
        }
        return RSSI_DEFAULT;
    }

    /**
     * removeCallbacks runs before postDelayed, so at most one timeout is pending and each accepted
     * advert moves the deadline to 3 s from now. If removeCallbacks throws, the stack trace is
     * printed and the new timeout is still posted.
     */
    private void resetAutoDisable(){
        isEnabled = true;
        try {
            handAutoDisable.removeCallbacks(runAutoDisable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handAutoDisable.postDelayed(runAutoDisable, AUTO_DISABLE_TIMEOUT);
    }

    /**
     * Encoders must also show getRSSI(null) of at least -45 dBm. That call returns -999 and fails
     * until 6 samples are held, unless the newest sample already meets the contact threshold.
     * Readers need only a recent advert. With unlock4Vcard set, the lock preference must also be
     * off.
     */
    boolean isInRange() {

        if (Category==CAT_ENCODER && unlock4Vcard){
            return isEnabled && !ArcblueSPref.isLocked(ctx) && getRSSI(null)>=CONTACT_RSSI_ENCODER;
        }
        else if(Category==CAT_READER && unlock4Vcard) {
            return isEnabled && !ArcblueSPref.isLocked(ctx);
        }
        else if(Category==CAT_ENCODER){
            return isEnabled && getRSSI(null)>=CONTACT_RSSI_ENCODER;
        }else{
            return isEnabled;
        }
    }

    /**
     * 0xFF matches any button address. Remote level 3 gives 999999 cm, above the 99999 cm returned
     * when no usable RSSI exists, so it passes even before the window fills.
     */
    boolean isReadyForRemote(byte adr){
        byte btn=adr;
        if(btn==BUTTON_ADR_IGNORE)
            btn = getButtonAddress();

        return (isInRange() && isButtonAllowed() && getButtonAddress() == btn && getDistanceInCentiMeter(ctx) <= getRemoteRSSI());
    }

    boolean isReadyForHand(Context ctx){
        return (isInRange() && isHandPlaced() && isHandAllowed() && getDistanceInCentiMeter(ctx) <= getHandRSSI());
    }

    boolean isReadyForContact (Context ctx) {
        // if there is NFC overlap, no BLE contact
        if (shouldNfcOverideBle())
            return false;

        if (cDataReaderFirmware>=8) {

            // getRSSI returns the newest sample when it meets this same threshold, so one strong
            // sample passes. Otherwise the window mean must reach it.
            return isInRange() && isContactAllowed() && getRSSI(ctx)>=getDEFAULT_CONTACT_RSSI_READER(ContactRSSI,isARCSorARC1S());
        }
        else {
            if (getContactRSSI()==0)
                return (isInRange() && isContactAllowed() && getRSSI(ctx)>=getDEFAULT_CONTACT_RSSI_READER(0,isARCSorARC1S()));
            // reader
            else
                return (isInRange() && isContactAllowed() && getRSSI(ctx)>=getDEFAULT_CONTACT_RSSI_READER(3,isARCSorARC1S()));
        }
    }

    boolean isReadyForAuto(){
        // Uses the ctx field, whereas isReadyForHand and isReadyForTaptap use their argument for
        // the screen-dependent sample count.
        return (isInRange() && isAutoAllowed() && getDistanceInCentiMeter(ctx) <= getAutoRSSI());
    }

    boolean isReadyForTaptap(Context ctx){
        return (isInRange() && isTapTapAllowed() && getDistanceInCentiMeter(ctx) <= getTapTapRSSI() && ArcblueSPref.isTapTapFeatureEnabled());
    }

    /**
     * BLE contact gives way to NFC only when all of these hold: the contact level is 0 or 1, NFC
     * is enabled in the app preferences and switched on in the phone, and reader firmware meets
     * the minimum for its category (MIFARE 9, OSDP 5, SSCP 12).
     */
    private boolean shouldNfcOverideBle() {
        if (ContactRSSI < 2 && ArcblueSPref.isNfcFeatureEnabled(ctx) && Hardware.isNFCOn(ctx)) {
            // if MIFARE/NFC --> v9
            if ((getTypeCategory() == ArcBlueDevice.READER_TYPE_CATEGORY_MIFARE && cDataReaderFirmware >= 9)
                    // if OSDP/NFC --> v5
                    || (getTypeCategory() == ArcBlueDevice.READER_TYPE_CATEGORY_OSDP && cDataReaderFirmware >= 5)
                    // if SSCP/NFC --> v12
                    || (getTypeCategory() == ArcBlueDevice.READER_TYPE_CATEGORY_SSCP && cDataReaderFirmware >= 12)
                ) {
                return true;
            }

        }
        return false;
    }

    byte[] getRndR() {
        return randR;
    }

    /**
     * Keeps the caller's array. getRndR hands back that same array.
     */
    void setRandR(byte[] randR) {
        this.randR = randR;
    }

    protected byte[] getAddr() {
        return addr;
    }

    private boolean isHandPlaced() {
        return isHandPlaced;
    }

    private boolean isContactAllowed() {
        return isContactAllowed;
    }

    private boolean isHandAllowed() {
        return isHandAllowed;
    }

    private boolean isButtonAllowed() {
        return isButtonAllowed;
    }

    boolean isWaitingForConn() {
        return isWaitingForConn;
    }

    byte getFirmware() {
        return cDataReaderFirmware;
    }

    byte getBTfirmware() {
        return cDataBTfirmware;
    }

    public byte getType() {
        return cDataReaderType;
    }

    /**
     * The ranges are inclusive: 0x10-0x25 MIFARE, 0x30-0x45 SSCP, 0x50-0x65 OSDP. Encoder types
     * below 0x10, and anything else, give -1, which matches none of the category constants.
     */
    int getTypeCategory() {
        byte devType = cDataReaderType;
        if(devType >= (byte)0x10 && devType <= (byte)0x25){
            return READER_TYPE_CATEGORY_MIFARE;
        }
        else if (devType >= (byte)0x30 && devType <= (byte)0x45){
            return READER_TYPE_CATEGORY_SSCP;
        }
        else if (devType >= (byte)0x50 && devType <= (byte)0x65){
            return READER_TYPE_CATEGORY_OSDP;
        }
        else{
            return -1;
        }
    }

    String getSiteCode_string() {
        return Util.byteArrayToHexString(Sitecode, false);
    }

    private boolean isTapTapAllowed() {
        return isTapTapAllowed;
    }

    private boolean isAutoAllowed() {
        return isAutoAllowed;
    }

    boolean isCSNbit() {
        return CSNbit;
    }

    /**
     * At firmware 8 the raw level is returned. Otherwise only bit 0 counts, giving 0 or 1.
     */
    private int getContactRSSI(){
        if(cDataReaderFirmware==8)
            return ContactRSSI;
        else{
            if(Util.getBitLogic(ContactRSSI, 0))
                return 1; //Reader
            else
                return 0; //Button or CC
        }
    }

    /**
     * Limits in centimetres, compared with getDistanceInCentiMeter. A level without a case gives 0
     * cm.
     */
    private int getHandRSSI() {
        switch(HandRSSI){
            case 0:return 100;
            case 1:return 200;
            case 2:return 300;
            case 3:return 400;
            case 4:return 500;
            default:return 0;
        }
    }

    private int getTapTapRSSI() {
        switch(TapTapRSSI){
            case 0:return 300;
            case 1:return 500;
            case 2:return 1000;
            case 3:return 1500;
            default:return 0;
        }
    }

    /**
     * Level 3 returns a limit beyond DISTANCE_DEFAULT, so distance never blocks a remote at that
     * level.
     */
    private int getRemoteRSSI() {
        switch(RemoteRSSI){
            case 0:return 500;
            case 1:return 1000;
            case 2:return 2000;
            case 3:return 999999; // Ignore BLE DISTANCE
            default:return 0;
        }
    }

    /**
     * Level 3 has no case here and gives 0 cm.
     */
    private int getAutoRSSI() {
        switch(AutoRSSI){
            case 0:return 300;
            case 1:return 500;
            case 2:return 1000;
            default:return 0;
        }
    }

    private byte getButtonAddress() {
        return buttonAddress;
    }

    /**
     * Source order: thresholds saved in preferences win, then the first model key found inside
     * Hardware.getSmartphoneModel(), then the generic table. The preference string is parsed into
     * a 5 x 2 array on every call. idx1 is the level row (0-4) and idx2 the column from
     * isARCSorARC1S.
     */
    private int getDEFAULT_CONTACT_RSSI_READER(int idx1,int idx2) {
        if (ArcblueSPref.isCardThresholdsSet(ctx))
            return Util.stringTo2DInt(ArcblueSPref.getCardThresholds(ctx), ArcBlueDevice.CONTACT_THRESHOLD_LEVELS, ArcBlueDevice.ARC_TYPES)[idx1][idx2];

        for (Map.Entry<String, int[][]> anAMap : contactThresholdsMap.entrySet()) {
			// Matching is by substring. Entries are visited in HashMap order, not in the order
			// they were put.
			if (Hardware.getSmartphoneModel().contains(anAMap.getKey())) {
                return contactThresholdsMap.get(anAMap.getKey())[idx1][idx2];
            }
        }
        return CONTACT_RSSI_READER_VER8[idx1][idx2];
    }

    /**
     * Same lookup order as getDEFAULT_CONTACT_RSSI_READER, fixed to row 4, which serves as the 1 m
     * reference RSSI in RssiToCentiMeter.
     */
    private int getDEFAULT_A_READER(int idx) {
        if (ArcblueSPref.isCardThresholdsSet(ctx))
            return Util.stringTo2DInt(ArcblueSPref.getCardThresholds(ctx), ArcBlueDevice.CONTACT_THRESHOLD_LEVELS, ArcBlueDevice.ARC_TYPES)[4][idx];

		for (Map.Entry<String, int[][]> anAMap : contactThresholdsMap.entrySet()) {
			if (Hardware.getSmartphoneModel().contains(anAMap.getKey())) {
                return contactThresholdsMap.get(anAMap.getKey())[4][idx];
            }
        }
        return CONTACT_RSSI_READER_VER8[4][idx];
    }
    
    boolean isSitecodeMatch(Vcard v) {
        // Compares the Vcard site code with the hex string of advert bytes 5 and 6. v must be
        // non-null.
        return v.getSiteCode().equals(""+getSiteCode_string());
    }

    /**
     * Use getRSSI value An approximate distance in centimeters.
     * @return int
     * */
    int getDistanceInCentiMeter(Context c) {
        int rssi = getRSSI(c);

        // RSSI_DEFAULT maps to 99999 cm. That is beyond every hand, tap-tap and auto limit (at
        // most 1500 cm), so those checks fail while samples are lacking.
        return (rssi==RSSI_DEFAULT)?DISTANCE_DEFAULT:RssiToCentiMeter(rssi);
    }

    private int getDistanceInCentiMeter(Context c, int rssi) {
        return (rssi==RSSI_DEFAULT)?DISTANCE_DEFAULT:RssiToCentiMeter(rssi);
    }

    /**
     * Log-distance model with exponent 2, where A is the row-4 RSSI taken as the 1 m reference: d
     * = 100 * 10^((rssi - A) / -20) cm. With A = -64, an RSSI of -64 gives 100 cm, -70 gives
     * 10^0.3 * 100, about 200 cm, and -58 gives about 50 cm. Each 6 dB roughly doubles or halves
     * the distance.
     */
    private int RssiToCentiMeter(int rssi){
        // d[cm]=100*10^((<RSSI>-A_READER(n))/-20)
        return (int) Math.round(100*(Math.pow(10, (rssi-getDEFAULT_A_READER(isARCSorARC1S()))/-20.0)));
    }
    /**
     * Return column used for conversion
     * @return int
     * */
    private int isARCSorARC1S(){
        // Types 0x20, 0x25, 0x40, 0x45, 0x60 and 0x65 read column 1 (ARC1S) of the threshold
        // tables. Every other type, encoders included, reads column 0.
        byte devType=getType();
        return (
                devType==0x20 ||
                        devType==0x25 ||
                        devType==0x40 ||
                        devType==0x45 ||
                        devType==0x60 ||
                        devType==0x65
        )?READER_TYPE_ARC1S:READER_TYPE_ARCS;

    }

    void onConnect(){
        isConnected=true;
    }

    void onDisconnect(){
        // A new empty list replaces the window, so getRSSI gives -999 until enough samples arrive
        // again. Copies made earlier keep their own lists.
        listRSSI=new ArrayList<Integer>();
        isConnected=false;
    }

    public boolean isConnected(){
        return isConnected;
    }

    boolean hasCSNconfig() {
        // True when the hex site code equals Vcard.CSN_SITECODE.
        return getSiteCode_string().equals(Vcard.CSN_SITECODE);
    }
}
