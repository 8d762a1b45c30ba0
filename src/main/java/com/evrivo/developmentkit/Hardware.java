/*
 * Static helpers for device state and user feedback: a random identifier kept in memory and in
 * preferences under the IMEI name, screen and lock-screen checks, permission checks, radio states
 * and a model name. The vibration and beep methods run only when the preferences allow them. The
 * identifier is cached in static fields, so it is made once per install and converted once per
 * process.
 */
package com.evrivo.developmentkit;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

public final class Hardware
{
    /**
     * In-memory copy of the identifier, filled from preferences or newly made on first use.
     */
    private static String IMEI;
    private static final int IMEI_CHAR_SIZE = 14;

    private static byte[] IMEIary;

    public static final int PERMISSIONS_REQUEST = 50;

    static String getIMEIstring(Context context)
    {
	    //if IMEI exists in this instance, then return it.  don't generate
	    if (IMEI != null)
		    return IMEI;
	    //else check to see if it exists in Preference
		    IMEI = ArcblueSPref.getIMEI(context);
	    if (IMEI != null)
		    return IMEI;

	    //if not, then generate a random String
	    //and then save it into this Object and into the Preferences.
	    return getIMEIrandom(context);
    }

	private static String getIMEIrandom(Context context)
	{
		// IMEI_CHAR_SIZE/2 is 7, which is the argument passed to Util.randomString.
		IMEI = Util.randomString(IMEI_CHAR_SIZE/2);
		// Saving it at once lets later processes read it back instead of making a new one.
		ArcblueSPref.setIMEI(context, IMEI);
		return IMEI;
	}

    static synchronized byte[] getIMEIarray(Context context)
    {
	    if (IMEIary != null)
	        return IMEIary;
	    // Converted once and cached; the method is synchronized, so callers arriving at the same
	    // time do not convert it twice.
	    IMEIary = Util.hexStringToByteArray(getIMEIstring(context));
	    return IMEIary;
    }


    //check whether screen is on.
    static boolean isScreenOn(Context context)
    {
	    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	    // Gives false when no PowerManager is available.
	    return ((pm != null) && (pm.isInteractive()));
    }

    static boolean doesDeviceHaveSecuritySetup(Context context)
    {
        // Both helpers call isKeyguardSecure on the same service, so the result is the same as one
        // such call.
        return (frameworkNotifiesDeviceHasPatternSet(context) || frameworkNotifiesDeviceHasPasswordOrPinSet(context));
    }

    //if this returns true, then you know that a pattern exists, but it doesn't tell you which
    private static boolean frameworkNotifiesDeviceHasPatternSet(Context context)
    {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

	    return (km != null && km.isKeyguardSecure());
    }

    //if this returns true, then you know that a Pin or a Password exists, but it doesn't tell you which
    private static boolean frameworkNotifiesDeviceHasPasswordOrPinSet(Context context)
    {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

	    return (km != null && km.isKeyguardSecure());
    }

    static boolean checkBluetoothPermission(Context context)
    {
        final int result = context.checkCallingOrSelfPermission("android.permission.BLUETOOTH");
        final int result2 = context.checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");

        // Either permission on its own is enough for true.
        return result == PackageManager.PERMISSION_GRANTED || result2 == PackageManager.PERMISSION_GRANTED;
    }

    static boolean checkCPUlockPermission(Context context)
    {
	    final int result = context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK");

	    return result == PackageManager.PERMISSION_GRANTED;
    }

	private static boolean checkVibratePermission(Context context)
	{
		final int res = context.checkCallingOrSelfPermission("android.permission.VIBRATE");

		return res == PackageManager.PERMISSION_GRANTED;
	}

    static void vibrateOnPassedIfEnabled(Context context)
    {
        if (ArcblueSPref.isVibrateEnabled())
            vibrate(context, 1000);
    }

    static void vibrateOnfailedIfEnabled(Context context)
    {
        if (!(ArcblueSPref.isVibrateEnabled()))
            return;

        // Passed to vibrate with repeat -1: a 0 ms wait, then three 50 ms pulses, each followed by
        // 100 ms off, played once.
        final long[] arr = new long[7];
        arr[0] = 0;
        arr[1] = 50;
        arr[2] = 100;
        arr[3] = 50;
        arr[4] = 100;
        arr[5] = 50;
        arr[6] = 100;

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (v == null)
            return;

        if (v.hasVibrator())
            v.vibrate(arr, -1);

    }

	public static void vibrateOnConnectIfEnabled(Context context)
	{
		//obey permissions first, then preferences
		if (!(checkVibratePermission(context)))
			return;
		if (!(ArcblueSPref.isVibrateEnabled()))
			return;

		else
			vibrate(context,80);

	}
	
	/**
	 * Shared by the passed (1000 ms) and connect (80 ms) feedback; it does nothing without a
	 * context, a vibrator service or vibrator hardware.
	 */
	private static void vibrate(Context context, int time)
	{
		if (context == null)
			return;
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		//this means the device doesn't have a vibrator
		if (v == null)
			return;

		if (v.hasVibrator())
			v.vibrate(time);
	}



    public static boolean isBluetoothOn()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // False when the device has no adapter or the adapter is turned off.
        return !(adapter == null || (!adapter.isEnabled()));
    }

    public static boolean isNFCOn(Context context)
    {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = null;
        // The adapter stays null when there is no NfcManager, so the method returns false.
        if (manager != null)
            adapter = manager.getDefaultAdapter();

        return !(adapter == null || (!adapter.isEnabled()));
    }

    public static boolean isGPSOn(Context context)
	{
		final LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked.
		return (locationMgr != null && locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

    static void playBeepOnPassedIfEnabled()
    {
        if (ArcblueSPref.isSoundEnabled())
            playBeep(200);
    }

    static void playBeepOnFailedIfEnabled()
    {
        if (ArcblueSPref.isSoundEnabled())
            playBeep(750);
    }

    private static void playBeep(int time)
    {
        // Volume 50 on the alarm stream; the tone lasts time ms, 200 on pass and 750 on failure.
        final ToneGenerator toneG1 = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        toneG1.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, time);
        // released once the tone has played
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneG1.release();
            }
        }, time);
    }

    //maps known Google models to a fixed name, otherwise returns the upper-cased model
    static String getSmartphoneModel()
    {
        String ret = "";
        // A model not listed in the first switch leaves i at -1, so the second switch matches no
        // case and the upper-cased name is returned, e.g. "ab-12" becomes "AB-12".
        ret = Build.MODEL.toUpperCase();
        int i = -1;

        switch(ret)
        {
            case "NEXUS 6P":
                i = 0;
                break;

            case "PIXEL":
                i = 1;
                break;

            case "PIXEL XL":
                i = 2;
                break;

            case "PIXEL 2":
                i = 3;
                break;

            case "PIXEL 2 XL":
                i = 4;
                break;
        }

        switch (i)
        {
            case 0:
                ret = "GOOGLE1";
                break;
            case 1:
                ret = "GOOGLE2";
                break;
            case 2:
                ret = "GOOGLE3";
                break;
            case 3:
                ret = "GOOGLE4";
                break;
            case 4:
                ret = "GOOGLE5";
                break;
        }

        return ret;
    }

}
