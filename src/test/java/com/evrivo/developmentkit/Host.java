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
}
