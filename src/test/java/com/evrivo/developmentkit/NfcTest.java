/*
 * Plays a door reader talking to NFCService, the SDK's card emulation service, after one card with
 * site code 1A2B and key Host.KEY has been downloaded. Host.authenticateEach records a completion
 * line for each authentication, so a read that fails must leave the event list empty.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class NfcTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VcardServer server;
    private ArcBlue arcBlue;
    private NFCService service;

    @Before
    public void setUp() throws Exception {
        Application app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        arcBlue = Host.sdkWithCards(app, server, "uuid-1");
        Host.authenticateEach(arcBlue, events);
        // the system binds the card emulation service
        service = Robolectric.buildService(NFCService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void aReaderReadsTheCardOverNfc() throws Exception {
        arcBlue.turnNfcFeatureOn();
        assertTrue(arcBlue.isNfcEnabled());
        DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", Host.KEY, DoorReader.MODE_CONTACT);
        // A reader holding the matching site code and key reads the card's 4 data bytes as hex.
        assertEquals("CAFE0042", reader.readNfc(service, 4));
        Host.waitFor("the completion", () -> events.size() == 1);
        // An NFC completion reports RSSI -99 and status 0.
        assertEquals("completed Alice Martin -99 0", events.get(0));
    }

    @Test
    public void aWrongKeyAnotherSiteOrTheFeatureOffReadNothing() throws Exception {
        // With the right site code but the wrong key, nothing is read.
        assertNull(new DoorReader("00:11:22:33:44:55", "1A2B", "FFEEDDCCBBAA99887766554433221100", DoorReader.MODE_CONTACT)
                .readNfc(service, 4));
        // The site code 9999 matches no stored card.
        assertNull(new DoorReader("00:11:22:33:44:66", "9999", Host.KEY, DoorReader.MODE_CONTACT).readNfc(service, 4));

        arcBlue.turnNfcFeatureOff();
        assertFalse(arcBlue.isNfcEnabled());
        // With NFC off, a raw command carrying site code bytes 1A 2B gets a refusal with 69 85 at
        // offsets 7 and 8.
        byte[] refusal = service.processCommandApdu(new byte[]{0x6C, 0x1A, 0x2B, 0}, null);
        assertTrue(Arrays.equals(new byte[]{0x69, (byte) 0x85}, Arrays.copyOfRange(refusal, 7, 9)));
        Host.idle(200);
        // None of the three failed reads produced a completion.
        assertEquals(List.of(), events);
    }
}
