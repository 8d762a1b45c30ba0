/*
 * BLE door openings through the SDK, each test on a fresh sandbox with a vCard server holding one
 * Paris card of site 1A2B. setUp downloads that card and registers a listener that authenticates
 * each detection and records its events, so a test only has to make simulated readers advertise
 * and check the recorded events, toasts, tones and the reader's openings. The tests cover contact
 * range, a second listener, a wrong key, another site, a stopped scan and the remote button.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class BleTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VcardServer server;
    private ArcBlue arcBlue;

    @Before
    public void setUp() throws Exception {
        Application app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        // After this the card list holds the CSN card at index 0 and the downloaded Paris card at
        // index 1.
        arcBlue = Host.sdkWithCards(app, server, "uuid-1");
        Host.authenticateEach(arcBlue, events);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aReaderInContactRangeOpensWithTheCard() throws Exception {
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_CONTACT);
        // The first advertisement alone does not trigger the exchange; the second, at -40, does,
        // and -40 is the RSSI reported at completion.
        reader.advertise(-60);
        reader.advertise(-40);
        Host.waitFor("the exchange", () -> events.size() == 2);
        assertEquals(List.of("detected 1 mode 2", "completed Alice Martin -40 0"), events);
        // The reader records one opening, made with the card's key.
        assertEquals(List.of("0004CAFE004200000000000000000000"), reader.opened);
        // sound is on by default: the short beep of a pass
        Host.waitFor("the beep", () -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(Duration.ofMillis(200), ShadowToneGenerator.getPlayedTones().get(0).duration());
    }

    @Test
    public void aSecondAnonymousListenerHearsTheReaderToo() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        arcBlue.setOnAuthenticationEventListener(new OnAuthenticationEvent() {
            public void onAuthenticationEventDetected(List<Vcard> cards, int mode) { heard.add("detected " + mode); }
            public void onAuthenticationCompleted(String name, int rssi, int status) { heard.add("completed " + status); }
        });
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_CONTACT);
        reader.advertise(-60);
        reader.advertise(-40);
        Host.waitFor("the exchange", () -> heard.size() == 2);
        // Both listeners are called for the same reader, and this one sees the same mode 2 and
        // status 0.
        assertEquals(List.of("detected 2", "completed 0"), heard);
    }

    @Test
    public void aReaderHoldingAnotherKeyRefusesTheCard() throws Exception {
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", "FFEEDDCCBBAA99887766554433221100", DoorReader.MODE_CONTACT);
        reader.advertise(-60);
        reader.advertise(-40);
        Host.waitFor("the refusal", () -> "The card key was refused".equals(ShadowToast.getTextOfLatestToast()));
        // Detection still happens, because the site code matches; only the authentication fails,
        // with no completion event and no opening.
        assertEquals(List.of("detected 1 mode 2"), events);
        assertEquals(List.of(), reader.opened);
    }

    @Test
    public void onlyAReaderOfTheCardsSiteIsOpenedAndOnlyWhileScanning() throws Exception {
        DoorReader otherSite = new DoorReader("00:11:22:33:44:66", "9999", Host.KEY, DoorReader.MODE_CONTACT);
        otherSite.advertise(-60);
        otherSite.advertise(-40);
        // A reader of site 9999 matches no stored card, so it produces no event, only this toast.
        Host.waitFor("the no-site-code toast", () -> "No card matches the reader nearby".equals(ShadowToast.getTextOfLatestToast()));

        arcBlue.stopScan();
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_CONTACT);
        reader.advertise(-60);
        reader.advertise(-40);
        // After stopScan the advertisements are not seen at all, so events stays empty even though
        // this reader would match.
        Host.idle(500);
        assertEquals(List.of(), events);
    }

    @Test
    public void theRemoteButtonOpensTheReaderOfTheCardsSite() throws Exception {
        Vcard card = arcBlue.getVcardList().get(1);
        // 7 means no reader was found: nothing has advertised yet.
        assertEquals(7, arcBlue.connectDeviceForRemote(card, ArcBlue.BUTTON_1_ADR));
        assertEquals("No reader found nearby", ShadowToast.getTextOfLatestToast());

        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_BUTTON);
        reader.advertise(-70);
        Host.idle(200);
        // Once a button-mode reader of the card's site has advertised, the press returns 5 and
        // starts the exchange; a press right after returns 10 while the same reader cools down.
        assertEquals(5, arcBlue.connectDeviceForRemote(card, ArcBlue.BUTTON_1_ADR));
        Host.waitFor("the exchange", () -> events.size() == 2);
        // A remote press reports -999 as its RSSI, not the advertised -70.
        assertEquals(List.of("detected 1 mode 1", "completed Alice Martin -999 0"), events);
        // the same reader cools down before it opens again
        assertEquals(10, arcBlue.connectDeviceForRemote(card, ArcBlue.BUTTON_1_ADR));
    }

    @Test
    public void aCardOfAnotherSiteGives50AndLaterPressesStillWork() throws Exception {
        new DoorReader("00:11:22:33:44:66", "3C4D", Host.KEY, DoorReader.MODE_BUTTON).advertise(-70);
        Host.idle(200);
        Vcard listed = arcBlue.getVcardList().get(1);
        // the caller holds the card as if of the reader's site; the stored card is not
        Vcard held = new Vcard(listed, false);
        held.setSiteCode("3C4D");
        // The held copy claims site 3C4D, but the stored card is of site 1A2B, so the press is
        // refused with 50; the next press with the listed card still returns 5.
        assertEquals(50, arcBlue.connectDeviceForRemote(held, ArcBlue.BUTTON_1_ADR));
        assertEquals("This card does not open the reader nearby", ShadowToast.getTextOfLatestToast());

        new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_BUTTON).advertise(-70);
        Host.idle(200);
        assertEquals(5, arcBlue.connectDeviceForRemote(listed, ArcBlue.BUTTON_1_ADR));
        Host.waitFor("the exchange", () -> events.size() == 2);
    }
}
