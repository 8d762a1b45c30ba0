/*
 * Tests tap-tap opening, where accelerometer taps near an advertising reader lead to an
 * authentication. serviceNearAReader creates TaptapService and waits out its security check. It
 * then lets a tap-tap reader advertise and waits until an accelerometer listener is registered, so
 * taps go out only when something receives them. Other tests check that the tap-tap settings and
 * proximity thresholds are stored and bounded, and that the alarm starts the service.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class TaptapTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private VcardServer server;
    private ArcBlue arcBlue;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        arcBlue = Host.sdkWithCards(app, server, "uuid-1");
        Host.authenticateEach(arcBlue, events);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The system creates the SDK's service, and a tap-tap reader comes into range. */
    private ShadowSensorManager serviceNearAReader() throws Exception {
        TaptapService service = Robolectric.buildService(TaptapService.class).create().get();
        Host.waitFor("the service's security check", () -> !service.isSecurityCheckRunning());
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_TAPTAP);
        // The reader advertises twice at RSSI -40, the value the completion later reports.
        reader.advertise(-40);
        reader.advertise(-40);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Host.waitFor("the accelerometer", () -> !sensors.getListeners().isEmpty());
        return sensors;
    }

    @Test
    public void aDoubleTapOpensTheNearestReader() throws Exception {
        serviceNearAReader();
        // Each tap is 60 samples at 9.8 with one spike of 40 at the 41st sample.
        Host.tap(app, 2);
        Host.waitFor("the exchange", () -> events.size() == 2);
        // One card is offered in mode 5, and the exchange completes with RSSI -40 and status 0.
        assertEquals(List.of("detected 1 mode 5", "completed Alice Martin -40 0"), events);
    }

    @Test
    public void aSingleTapOrTaptapOffConnectsNothing() throws Exception {
        ShadowSensorManager sensors = serviceNearAReader();
        Host.tap(app, 1);
        // A single tap, given 500 ms, starts no exchange.
        Host.idle(500);
        arcBlue.turnTaptapOff();
        // Turning tap-tap off unregisters the accelerometer listener.
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(List.of(), events);
    }

    @Test
    public void settingsAreKeptAndTheSensitivityIsClamped() {
        // Tap-tap is on once Host.sdkWithCards has activated the SDK.
        assertTrue(arcBlue.isTaptapEnabled());
        arcBlue.turnTaptapOff();
        assertFalse(arcBlue.isTaptapEnabled());
        arcBlue.setTaptapSensitivityLevel(12);
        // A level above the range is clamped to 9, and one below it to 0.
        assertEquals(9, arcBlue.getTaptapSensitivityLevel());
        arcBlue.setTaptapSensitivityLevel(-3);
        assertEquals(0, arcBlue.getTaptapSensitivityLevel());

        // No thresholds have been set yet, so the first one reads 0.
        assertEquals(0, arcBlue.getThresholds().getARCS_10cm());
        // All ten values are accepted, and the first and last are read back below.
        assertTrue(arcBlue.setThresholds(new Thresholds(-40, -50, -45, -55, -50, -60, -55, -65, -60, -70)));
        Thresholds stored = arcBlue.getThresholds();
        assertEquals(-40, stored.getARCS_10cm());
        assertEquals(-70, stored.getARC1S_100cm());
        // null is rejected and reported as false.
        assertFalse(arcBlue.setThresholds(null));
    }

    @Test
    public void theAlarmBroadcastStartsTheService() throws Exception {
        new TaptapServiceAlarmManager(app).register();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Fires the registered alarm's PendingIntent as if it were due.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        Host.idle(100);
        // Within 100 ms the broadcast has started TaptapService.
        assertEquals(TaptapService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
