/*
 * Links the ArcBlue SDK to a React Native module: STiDBridge forwards JavaScript calls to these
 * methods, and the SDK's download and authentication callbacks are turned into WritableMaps and
 * emitted through the bridge with an EventStatus code. Calls must come in order: startBlueInstance
 * creates arcBlue (skipped on emulators), then init checks permissions and, when all four are
 * granted, registers the listeners, sends INIT_END and sets PermissionGranted, which
 * refreshListData requires. lstVCards is shared state: createVcardWritableMap refills it and
 * onRemoteButtonPressed searches it by card id. Though it extends AppCompatActivity, the bridge
 * builds it directly with the React context.
 */
package com.mellarel.app.club_weekin.STiD;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.Hardware;
import com.evrivo.developmentkit.OnAuthenticationEvent;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.Vcard;

import java.util.ArrayList;
import java.util.List;

public class STiDActivity extends AppCompatActivity implements OnVcardOnlineEvent, OnAuthenticationEvent {

    /**
     * Null on emulators and until startBlueInstance runs, so most SDK calls below check it first.
     */
    private ArcBlue arcBlue;
    /**
     * Set only in getArcBlueOnPermissionGranted; refreshListData sends nothing while it is false.
     */
    private boolean PermissionGranted = false;
    private boolean hasIntentData = false;
    private Intent getDataIntent;
    private Context ctx;
    private boolean resumeCheck = true;
    private ProgressDialog cardDownloadProgress;
    private static final int AUTO_REFRESH_RATE = 250;
    /**
     * Replaced on every createVcardWritableMap call by a copy of the list given, so it holds
     * whichever list was last sent to JS, whether from a refresh or an authentication event.
     */
    private ArrayList<Vcard> lstVCards;

    private boolean autoRefreshFlag;
    /**
     * Receives every outgoing map; its sendEvent drops the map when no JS instance is active.
     */
    STiDBridge mkBridge;

    private ReactApplicationContext rContext;

    public STiDActivity(ReactApplicationContext rContext, STiDBridge bridge) {
        this.rContext = rContext;
        this.autoRefreshFlag = false;
        this.mkBridge = bridge;
        // never attached as an Activity, so the React context is the one that works
        this.ctx = rContext;
    }

    /**
     * Any one match on fingerprint, model, manufacturer, brand and device, or product counts as an
     * emulator, and startBlueInstance then leaves arcBlue null.
     */
    public static boolean isEmulator() {
        return android.os.Build.FINGERPRINT.startsWith("generic")
                || android.os.Build.FINGERPRINT.startsWith("unknown")
                || android.os.Build.MODEL.contains("google_sdk")
                || android.os.Build.MODEL.contains("Emulator")
                || android.os.Build.MODEL.contains("Android SDK built for x86")
                || android.os.Build.MANUFACTURER.contains("Genymotion")
                || (android.os.Build.BRAND.startsWith("generic") && android.os.Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(android.os.Build.PRODUCT);
    }


    /**
     * Runs before init for init to set the SDK's listeners; without it init only sends INIT_END.
     */
    public void startBlueInstance() {
        if (!STiDActivity.isEmulator()) {
            // Set before getInstance; onPause clears it again.
            ArcBlue.setIsAppInForeground(true);
            arcBlue = ArcBlue.getInstance(rContext);
            arcBlue.activate();
        }
    }

    public void stopScan() {
        if (arcBlue != null) arcBlue.stopScan();
    }

    /**
     * Stops before starting, so a call while already scanning restarts the scan; the emitted map
     * has the string "scanning" as status, unlike the integer codes sendEvent uses, and nothing is
     * emitted when it returns false.
     */
    public boolean startScan() {
        WritableMap map = Arguments.createMap();
        if (arcBlue != null) {
            arcBlue.stopScan();
            map.putString("status", "scanning");
            arcBlue.startScan();
            mkBridge.sendEvent(map);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only delegates to getPermissions, so whether the listeners get registered depends on
     * startBlueInstance having run earlier.
     */
    protected void init() {
        getPermissions();
    }


    /**
     * Ignored without arcBlue; the outcome reaches JS only through onVcardDownloadStart and
     * onVcardDownloadEnd, which getArcBlueOnPermissionGranted registers.
     */
    public void downloadVcard(String uuid, String host) {
        if (arcBlue != null) {
            arcBlue.downloadVcard(uuid, host);
        }
    }

    //lifecycle
    @Override
    protected void onPause() {
        super.onPause();
        // Emits the string status "onPause", then unregisters the download listener, so download
        // callbacks stop reaching JS until it is set again.
        WritableMap map = Arguments.createMap();
        map.putString("status", "onPause");
        mkBridge.sendEvent(map);
        if (arcBlue != null) arcBlue.removeOnVcardDownloadedListener(this);
        ArcBlue.setIsAppInForeground(false);
    }

    public void getPermissions() {
        // These four results are discarded; the decision rests on the checks in the condition
        // below.
        ActivityCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH);
        ActivityCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH_ADMIN);
        ActivityCompat.checkSelfPermission(rContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityCompat.checkSelfPermission(rContext, Manifest.permission.WAKE_LOCK);


        // All four must be granted; otherwise a system request is shown on the current React
        // activity and init ends without INIT_END, so JS has to call init or getPermissions again
        // to re-check.
        if (ContextCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(rContext, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(rContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(rContext, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED)
        {
            getArcBlueOnPermissionGranted();
            this.autoRefreshFlag = true;
        } else {
            ActivityCompat.requestPermissions(rContext.getCurrentActivity(), new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WAKE_LOCK
            }, Hardware.PERMISSIONS_REQUEST);
        }
    }

    /**
     * INIT_END is sent and PermissionGranted set even when arcBlue is null, so on an emulator JS
     * still sees init finish but has no SDK behind it.
     */
    public void getArcBlueOnPermissionGranted() {
        if (arcBlue != null) {
            arcBlue.setOnVcardDownloadedListener(this);
            // Stops any scan in progress; a new one starts only through startScan.
            arcBlue.stopScan();
            arcBlue.setOnAuthenticationEventListener(this);
        }
        sendEvent(EventStatus.INIT_END);
        PermissionGranted = true;
    }

    //download
    @Override
    public void onVcardDownloadStart() {
        sendEvent(EventStatus.DOWNLOAD_VCARD_START);
    }

    @Override
    public void onVcardDownloadEnd(int statusCode) {
        // Sends the raw code with its reportOnlineStatus name; for example -1 arrives as
        // statusCode -1 with statusMessage STID_DL_SUCCESS.
        WritableMap map = Arguments.createMap();
        map.putInt("statusCode", statusCode);
        map.putString("statusMessage", reportOnlineStatus(statusCode));
        sendEvent(EventStatus.DOWNLOAD_VCARD_END, map);
    }

    public void refreshListData() {
        if (arcBlue != null && PermissionGranted) {
            updateListOfVcards();
        }
    }

    public void onRemoteButtonPressed(String id, int action) {
        if (arcBlue == null) return;
        // an action of 1 is sent to the reader as button state 0, anything else as 1
        int btnState = 1;
        if (action == 1) {
            btnState = 0;
        }

        // Searches only the cards from the latest createVcardWritableMap call; an id not among
        // them gives null, which is passed to the SDK as is.
        Vcard vCard = lstVCards.stream()
            .filter(v -> v.getId().equals(id))
            .findAny()
            .orElse(null);

        int response = arcBlue.connectDeviceForRemote(vCard, (byte) btnState);
        // Vibrates only when the SDK returns 5; every other response is ignored.
        if (response == 5) {
            Hardware.vibrateOnConnectIfEnabled(ctx);
        }
    }

    //scanning and updates
    private void updateListOfVcards() {
        WritableMap map = Arguments.createMap();
        // On API 22 and below no cards are read, so JS gets UPDATE_V_LIST with just statusMessage
        // "VERSION ERROR" and no cards array, and lstVCards keeps its old contents.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            map = createVcardWritableMap(arcBlue.getVcardList());
        } else {
            map.putString("statusMessage", "VERSION ERROR");
        }
        sendEvent(EventStatus.UPDATE_V_LIST, map);
    }

    @Override
    public void onVcardsRevoked() {
        // Pushes a fresh UPDATE_V_LIST, under the same arcBlue and permission checks as an
        // explicit refresh.
        refreshListData();
    }

    @Override
    public void onAuthenticationEventDetected(List<Vcard> list, int mode) {
        // Reports the detected cards and mode before authenticating them; building this map also
        // replaces lstVCards with this list, so later remote presses search only these cards.
        WritableMap map = createVcardWritableMap(list);
        map.putInt("mode", mode);
        sendEvent(EventStatus.AUTH_DETECTED, map);
        arcBlue.authenticate(list, mode);
    }

    @Override
    public void onAuthenticationCompleted(String name, int rssi, int status) {
        WritableMap map = Arguments.createMap();
        map.putString("vCardName", name);
        map.putString("statusMessage", reportAuthStatus(status));
        map.putInt("RSSI", rssi);
        map.putInt("statusCode", status);
        sendEvent(EventStatus.AUTH_COMPLETE, map);
        // 0 is the code reportAuthStatus calls successful, and only then is a notification posted,
        // which may also wake the screen.
        if (status == 0) {
            Util.generateNotification(rContext, name, mkBridge);
        }
    }

    @Override
    public void onUUIDReceived(int httpStatus, String uuid, String serverName) {
    }


    //SENDING EVENT TO MAIN REACT ACTIVITY / BRIDGE
    public void sendEvent(EventStatus event, WritableMap map) {
        // The payload sits under data beside the integer status, e.g. {status: 3, data:
        // {statusCode, statusMessage}} for DOWNLOAD_VCARD_END.
        WritableMap completeMap = Arguments.createMap();
        completeMap.putMap("data", map);
        completeMap.putInt("status", event.getValue());
        mkBridge.sendEvent(completeMap);
    }

    public void sendEvent(EventStatus event) {
        // Same shape without data, e.g. {status: 0} for INIT_END.
        WritableMap map = Arguments.createMap();
        map.putInt("status", event.getValue());
        mkBridge.sendEvent(map);
    }



    /**
     * Always returns a map with a cards array, empty when the list is null or empty; each card is
     * flattened into strings, ints and booleans that JS can read.
     */
    public WritableMap createVcardWritableMap(List<Vcard> vCardList) {

        WritableMap mainMap = Arguments.createMap();
        WritableArray array = Arguments.createArray();

        // Reset before the null check, so a null or empty list also leaves onRemoteButtonPressed
        // nothing to find.
        lstVCards = new ArrayList<>();

        if (vCardList != null && vCardList.size() > 0) {
            lstVCards.addAll(vCardList);
            lstVCards.forEach(v -> {
                WritableMap vCardMap = Arguments.createMap();
                vCardMap.putString("confName", v.getConfName());
                vCardMap.putString("dataBytes", v.getDataBytesOnly());
                vCardMap.putString("cardId", v.getId());
                vCardMap.putString("UUID", v.getUUID());
                vCardMap.putString("server", v.getOriginatingServer());
                vCardMap.putInt("status", v.getStatus());
                vCardMap.putInt("type", v.getType());
                vCardMap.putBoolean("isCsn", v.isCSN());
                vCardMap.putBoolean("isCsnPlus", v.isCSNplus());
                vCardMap.putBoolean("isVcardNotDeletable", v.isVcardNotDeletable());
                array.pushMap(vCardMap);
            });
        }
        mainMap.putArray("cards", array);

        return mainMap;
    }


    /**
     * Codes 0 to 3 get a message; any other code, negatives included, gets "Unknown".
     */
    public String reportAuthStatus(int statusCode) {
        String ret = "";
        switch (statusCode) {
            case 0:
                ret = "Authentication Successful";
                break;
            case 1:
                ret = "Bad Key";
                break;
            case 2:
                ret = "Bad Parameter Data";
                break;
            case 3:
                ret = "Bad Frame Count";
                break;

            default:
                ret = "Unknown";
                break;
        }

        return ret;
    }


    /**
     * Several codes share a message (4 and 7, 11 and 14, 5 and 13 with the default), so
     * statusMessage can't tell them apart while statusCode can.
     */
    public String reportOnlineStatus(int statusCode) {
        String ret = "";
        switch (statusCode) {

            case -2:
                ret = "STID_DL_UPGRADE_SUCCESS";
                break;

            case -1:
                ret = "STID_DL_SUCCESS";
                break;

            case 1:
                ret = "STID_DL_BAD_UUID";
                break;

            case 2:
                ret = "STID_DL_LINK_EXPIRED";
                break;

            case 3:
                ret = "STID_DL_KEY_MISMATCH";
                break;

            case 4:
                ret = "STID_DL_BAD_JSON";
                break;
            case 5:
                ret = "STID_DL_UNKNOWN_ERROR_OCCURED";
                break;

            case 6:
                ret = "STID_DL_MISMATCH_TYPE";
                break;

            case 7:
                ret = "STID_DL_BAD_JSON";
                break;

            case 8:
                ret = "STID_DL_INSUFFICIENT_CREDITS";
                break;

            case 11:
                ret = "STID_DL_SERVER_SIDE_ERROR";
                break;

            case 13:
                ret = "STID_DL_UNKNOWN_ERROR_OCCURED";
                break;

            case 14:
                ret = "STID_DL_SERVER_SIDE_ERROR";
                break;

            case 15:
                ret = "STID_DL_UPDATE_FAILURE";
                break;
            default:
                ret = "STID_DL_UNKNOWN_ERROR_OCCURED";
        }

        return ret;
    }

}
