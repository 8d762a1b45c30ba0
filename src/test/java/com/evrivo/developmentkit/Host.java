package com.evrivo.developmentkit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import keystore.AndroidKeyStoreProvider;
import vcardserver.VcardServer;

/**
 * Plays the device and the platform around the SDK under Robolectric: the Android Keystore, the
 * app's release signature, the granted permissions, Bluetooth on, an accelerometer, a vibrator, a trusted vCard server.
 */
public final class Host {

    public static Application device() throws Exception {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        try (InputStream cert = Host.class.getResourceAsStream("/app-signing-cert.der")) {
            info.signatures = new Signature[]{new Signature(cert.readAllBytes())};
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK,
                Manifest.permission.VIBRATE, Manifest.permission.NFC,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app.getSystemService(Vibrator.class)).setHasVibrator(true);
        return app;
    }

    /**
     * A vCard server on this machine whose certificate the device trusts.
     */
    public static VcardServer vcardServer() throws Exception {
        VcardServer server = new VcardServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().getSocketFactory());
        return server;
    }

    /**
     * A card whose names are padded to the 14 characters the cards carry, holding 4 data bytes.
     */
    public static VcardServer.Card card(String confName, String name, String siteCode, String key) {
        return new VcardServer.Card(hex14(confName), hex14(name), siteCode, "00", "0004CAFE0042", key);
    }

    private static String hex14(String s) {
        return Util.byteArrayToHexString(String.format("%-14s", s).getBytes(StandardCharsets.US_ASCII), false);
    }

    /**
     * Lets the main looper run until done, as the app's main thread would.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, done.getAsBoolean());
    }

    /**
     * Lets the main looper and the SDK's threads run for a while.
     */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitFor("time to pass", () -> System.currentTimeMillis() >= end);
    }

    /**
     * The phone at rest, tapped sharply taps times, as its accelerometer reports it.
     */
    public static void tap(Application app, int taps) throws InterruptedException {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int t = 0; t < taps; t++) {
            for (int i = 0; i < 60; i++) {
                float z = i == 40 ? 40f : 9.8f;
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{0f, 0f, z}).build());
                Thread.sleep(3);
            }
        }
    }

    /** The read key of the cards the tests download. */
    public static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /**
     * Starts and activates the SDK as an app does, and downloads each card from the server.
     */
    public static ArcBlue sdkWithCards(Application app, VcardServer server, String... uuids) throws InterruptedException {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        arcBlue.activate();
        List<Integer> ends = new CopyOnWriteArrayList<>();
        OnVcardOnlineEvent listener = new OnVcardOnlineEvent() {
            public void onVcardDownloadStart() { }
            public void onVcardDownloadEnd(int statusCode) { ends.add(statusCode); }
            public void onUUIDReceived(int httpStatus, String uuid, String serverName) { }
            public void onVcardsRevoked() { }
        };
        arcBlue.setOnVcardDownloadedListener(listener);
        for (String uuid : uuids) {
            ends.clear();
            arcBlue.downloadVcard(uuid, server.host());
            waitFor("the download of " + uuid, () -> ends.contains(-1));
        }
        arcBlue.removeOnVcardDownloadedListener(listener);
        return arcBlue;
    }

    /**
     * Authenticates each detected reader, as an app does, and records "detected N mode M" and
     * "completed NAME RSSI STATUS".
     */
    public static void authenticateEach(ArcBlue arcBlue, List<String> events) {
        arcBlue.setOnAuthenticationEventListener(new OnAuthenticationEvent() {
            public void onAuthenticationEventDetected(List<Vcard> cards, int mode) {
                events.add("detected " + cards.size() + " mode " + mode);
                arcBlue.authenticate(cards, mode);
            }
            public void onAuthenticationCompleted(String name, int rssi, int status) {
                events.add("completed " + name.trim() + " " + rssi + " " + status);
            }
        });
    }
}
