/*
 * Drives the STiD native module the way JavaScript would and checks the STiDEvents it sends back.
 * Each test starts with a device, a vcard server holding one card (uuid-1, site 1A2B, Host.KEY)
 * and a recording React context, then a JsThread that builds the module on its own looper. Module
 * methods run on that thread through js.call, which waits for each call to return. Events arrive
 * from other threads, so they are read back by position once enough have been recorded. DoorReader
 * instances advertise into the module's scans to drive the reader tests.
 */
package com.mellarel.app.club_weekin.STiD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;

import com.evrivo.developmentkit.DoorReader;
import com.evrivo.developmentkit.Host;
import com.evrivo.developmentkit.FreshSandboxRunner;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class STiDModuleTest {
    private Application app;
    /**
     * The stub context records each emit as the event name, a space and the JSON payload; events()
     * parses that text back.
     */
    private ReactApplicationContext reactContext;
    private JsThread js;
    private VcardServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        server = Host.vcardServer();
        // The site code 1A2B and Host.KEY given here are the same ones passed to the DoorReaders
        // below.
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        reactContext = new ReactApplicationContext(app);
        // The constructor blocks until the module exists on its thread, so js.call can be used as
        // soon as setUp returns.
        js = new JsThread(reactContext);
    }

    @After
    public void tearDown() {
        server.close();
        // Quitting the looper lets the mqt_native_modules thread end, so it does not outlive the
        // test.
        js.quit();
    }

    /** The payloads JS received under "STiDEvents", in order. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (String event : reactContext.emittedEvents) {
            // Any event recorded under a name other than STiDEvents fails the test here.
            assertTrue(event.startsWith("STiDEvents "));
            payloads.add(new JSONObject(event.substring("STiDEvents ".length())));
        }
        return payloads;
    }

    private JSONObject waitForEvent(int count) throws Exception {
        // Counts are 1-based: waitForEvent(3) waits for at least three events and returns index 2.
        // Every earlier event is parsed again on each call.
        Host.waitFor(count + " events", () -> reactContext.emittedEvents.size() >= count);
        return events().get(count - 1);
    }

    @Test
    public void initWithThePermissionsSendsInitEnd() throws Exception {
        js.call(m -> m.startBlueInstance());
        js.call(m -> m.initSTiDBridge());
        assertEquals("{\"status\":0}", waitForEvent(1).toString());
    }

    @Test
    public void beforeTheSdkStartsInitSendsInitEndAndStopScanDoesNothing() throws Exception {
        // Calling init before startBlueInstance must still produce the status 0 event as event 1.
        js.call(m -> m.initSTiDBridge());
        js.call(m -> m.stopScan());
        assertEquals("{\"status\":0}", waitForEvent(1).toString());
    }

    @Test
    public void initWithoutThePermissionsRequestsThemFromTheCurrentActivity() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Making an activity current gives the module something to request permissions from;
        // without it, no request could be recorded.
        reactContext.onHostResume(activity);
        js.call(m -> m.startBlueInstance());
        js.call(m -> m.getPermissions());
        assertEquals(50, shadowOf(activity).getLastRequestedPermission().requestCode);
        // While it waits for the permission answer, the module emits nothing.
        assertEquals(0, reactContext.emittedEvents.size());
    }

    @Test
    public void downloadThenRefreshListReportsTheNewCard() throws Exception {
        js.call(m -> m.startBlueInstance());
        js.call(m -> m.initSTiDBridge());
        js.call(m -> m.downloadVcard("uuid-1", server.host()));
        // Downloading uuid-1 adds events 2 and 3. Event 3 carries the result, where statusCode -1
        // means success.
        assertEquals(2, waitForEvent(2).getInt("status"));
        JSONObject end = waitForEvent(3);
        assertEquals(3, end.getInt("status"));
        assertEquals(-1, end.getJSONObject("data").getInt("statusCode"));
        assertEquals("STID_DL_SUCCESS", end.getJSONObject("data").getString("statusMessage"));

        js.call(m -> m.downloadVcard("uuid-unknown", server.host()));
        // The failed download also adds two events (4 and 5), so its result is event 5.
        JSONObject failed = waitForEvent(5).getJSONObject("data");
        assertEquals(1, failed.getInt("statusCode"));
        assertEquals("STID_DL_BAD_UUID", failed.getString("statusMessage"));

        js.call(m -> m.refreshList());
        JSONObject list = waitForEvent(6);
        assertEquals(1, list.getInt("status"));
        // Index 1 is the downloaded card. Index 0 is the CSN entry, as the last assertion checks.
        JSONObject card = list.getJSONObject("data").getJSONArray("cards").getJSONObject(1);
        assertEquals("4F66666963652050617269732020", card.getString("confName")); // "Office Paris  "
        assertEquals("uuid-1", card.getString("UUID"));
        assertEquals(server.host(), card.getString("server"));
        assertEquals(1, card.getInt("status"));
        assertEquals(false, card.getBoolean("isCsn"));
        assertEquals(true, list.getJSONObject("data").getJSONArray("cards").getJSONObject(0).getBoolean("isCsn"));
    }

    @Test
    public void startScanTellsJsItIsScanning() throws Exception {
        js.call(m -> m.startBlueInstance());
        js.call(m -> m.startScan());
        // No init is needed here: "scanning" is the very first event.
        assertEquals("scanning", waitForEvent(1).getString("status"));
    }

    /** Starts the module with the card of uuid-1 downloaded: events 1 to 3. */
    private void startWithTheCard() throws Exception {
        js.call(m -> m.startBlueInstance());
        js.call(m -> m.initSTiDBridge());
        js.call(m -> m.downloadVcard("uuid-1", server.host()));
        assertEquals(-1, waitForEvent(3).getJSONObject("data").getInt("statusCode"));
    }

    @Test
    public void aReaderSeenWhileScanningIsAuthenticatedAndNotified() throws Exception {
        startWithTheCard();
        js.call(m -> m.startScan());
        assertEquals("scanning", waitForEvent(4).getString("status"));
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_CONTACT);
        // Two advertisements, at -60 and then -40, are enough for event 5 (status 4, mode 2) and
        // event 6 (status 5, authenticated).
        reader.advertise(-60);
        reader.advertise(-40);
        JSONObject detected = waitForEvent(5);
        assertEquals(4, detected.getInt("status"));
        assertEquals(2, detected.getJSONObject("data").getInt("mode"));
        assertEquals("uuid-1", detected.getJSONObject("data").getJSONArray("cards").getJSONObject(0).getString("UUID"));
        JSONObject completed = waitForEvent(6);
        assertEquals(5, completed.getInt("status"));
        assertEquals("Authentication Successful", completed.getJSONObject("data").getString("statusMessage"));
        assertEquals("Access granted: Alice Martin  ", shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0)).getContentText());

        js.call(m -> m.stopScan());
        Host.idle(4000);
        reader.advertise(-40);
        reader.advertise(-40);
        Host.idle(500);
        // After stopScan and the idle time, further advertisements must add nothing, so the count
        // stays at the six events from before.
        assertEquals(6, reactContext.emittedEvents.size());
    }

    @Test
    public void theRemoteButtonOpensTheReaderOfTheCard() throws Exception {
        startWithTheCard();
        js.call(m -> m.refreshList());
        // Trace: events 1 to 3 come from startWithTheCard and event 4 is this list. Event 5 is
        // "scanning", so the press produces events 6 and 7.
        String cardId = waitForEvent(4).getJSONObject("data").getJSONArray("cards").getJSONObject(1).getString("cardId");
        js.call(m -> m.startScan());
        new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_BUTTON).advertise(-70);
        // The button reader advertises once and gets 200 ms of idle time before the press.
        Host.idle(200);
        // result 5 vibrates through the module's context; the call returns only if that works
        js.call(m -> m.buttonRemotePress(cardId, 1));
        assertEquals(1, waitForEvent(6).getJSONObject("data").getInt("mode"));
        assertEquals(0, waitForEvent(7).getJSONObject("data").getInt("statusCode"));
    }

    @Test
    public void theEventMappingsNameEachCode() {
        // The null second argument is enough here, because only the two code-to-text mappings are
        // used.
        STiDActivity activity = new STiDActivity(reactContext, null);
        assertEquals("Authentication Successful", activity.reportAuthStatus(0));
        assertEquals("Bad Key", activity.reportAuthStatus(1));
        assertEquals("Unknown", activity.reportAuthStatus(-99));
        assertEquals("STID_DL_UPGRADE_SUCCESS", activity.reportOnlineStatus(-2));
        assertEquals("STID_DL_BAD_JSON", activity.reportOnlineStatus(7));
        assertEquals("STID_DL_UNKNOWN_ERROR_OCCURED", activity.reportOnlineStatus(0));
        assertEquals("31", Util.HexToDec("1F"));
        // 0x10000000000000000 is 2^64, one past the largest unsigned 64-bit value, so the result
        // must not be limited to a long.
        assertEquals("18446744073709551616", Util.HexToDec("10000000000000000"));
        // "00" gives an empty string, not "0".
        assertEquals("", Util.HexToDec("00"));
    }
}
