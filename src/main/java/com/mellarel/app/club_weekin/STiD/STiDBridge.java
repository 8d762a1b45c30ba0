package com.mellarel.app.club_weekin.STiD;

import android.Manifest;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.evrivo.developmentkit.Hardware;

public class STiDBridge extends ReactContextBaseJavaModule {

    ReactApplicationContext rContext;
    private STiDActivity activity;

    public STiDBridge(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
        Looper.prepare();
        //FYI - here you have a react application context but you don't have a android activity i.e. FragmentActivity
        this.rContext = reactContext;
        activity = new STiDActivity(reactContext, this);
    }

    /**
     * Call this before initSTiDBridge, because init uses the SDK instance created here.
     */
    @ReactMethod
    public void startBlueInstance() {
        activity.startBlueInstance();
    }

    @ReactMethod
    public void buttonRemotePress(String vCardId, int action) {
        activity.onRemoteButtonPressed(vCardId, action);
    }

    @ReactMethod
    public void initSTiDBridge() {
        if (activity != null) {
            activity.init();
        }
    }


    @ReactMethod
    public void downloadVcard(String uuid, String host) {
        activity.downloadVcard(uuid, host);
    }

    @ReactMethod
    public void refreshList() {
        activity.refreshListData();
    }

    @ReactMethod
    public void getPermissions() {
        activity.getPermissions();
    }

    @ReactMethod
    public void stopScan() {
        activity.stopScan();
    }

    @ReactMethod
    public void startScan() {
        activity.startScan();
    }

    /**
     * Events are dropped without notice when no JS instance is active. Every event goes out under
     * the single name "STiDEvents", and JS tells them apart by "status".
     */
    public void sendEvent(WritableMap params) {
        if (!rContext.hasActiveCatalystInstance()) { 	// Check for the context
            return;
        }
        //Send the params back to JS like it was fired in EvenListener of JS
        rContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("STiDEvents", params);		// 'STiDEvents' must be the same as in the registerJSEvent listener
    }

    @Override
    public String getName() {
        return "STiDModule"; //mandatory and the name where it will be accessed
    }

    /**
     * Uses the same request code 50 as STiDActivity.getPermissions, but this list also asks for
     * NFC.
     */
    public void requestPermissions() {
        ActivityCompat.requestPermissions(rContext.getCurrentActivity(), new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WAKE_LOCK, Manifest.permission.NFC
        }, Hardware.PERMISSIONS_REQUEST);
    }
}
