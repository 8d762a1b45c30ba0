/*
 * Downloads cards from a local vCard server through ArcBlue and records each OnVcardOnlineEvent
 * callback as a line of text, so tests can compare the exact sequence. Each test gets a fresh SDK
 * from FreshSandboxRunner and a server holding one card under uuid-1. It then polls with
 * Host.waitFor until the expected number of events has arrived.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class DownloadTest {
    /**
     * A CopyOnWriteArrayList lets the test thread read the list while listener callbacks append to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OnVcardOnlineEvent listener = new OnVcardOnlineEvent() {
        public void onVcardDownloadStart() { events.add("start"); }
        public void onVcardDownloadEnd(int statusCode) { events.add("end " + statusCode); }
        public void onUUIDReceived(int httpStatus, String uuid, String serverName) { events.add("uuid " + httpStatus + " " + uuid + " " + serverName); }
        public void onVcardsRevoked() { events.add("revoked"); }
    };
    private VcardServer server;
    private ArcBlue arcBlue;

    @Before
    public void setUp() throws Exception {
        Application app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        arcBlue = ArcBlue.getInstance(app);
        arcBlue.activate();
        arcBlue.setOnVcardDownloadedListener(listener);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadAddsTheCardToTheList() throws Exception {
        arcBlue.downloadVcard("uuid-1", server.host());
        Host.waitFor("download end", () -> events.size() == 2);
        // A successful download ends with status -1, the same value Host.sdkWithCards waits for.
        assertEquals(List.of("start", "end -1"), events);
        List<Vcard> cards = arcBlue.getVcardList();
        // There are two cards: the one present before any download at index 0, and the downloaded
        // one at index 1.
        assertEquals(2, cards.size());
        // Host.card pads the 12-character name to 14, hence the two trailing spaces.
        assertEquals("Office Paris  ", cards.get(1).getConfNameASCII());
        assertEquals("1A2B", cards.get(1).getSiteCode());
    }

    @Test
    public void anUnknownUuidEndsWithTheServersCodeAndNoCard() throws Exception {
        arcBlue.downloadVcard("uuid-unknown", server.host());
        Host.waitFor("download end", () -> events.size() == 2);
        assertEquals(List.of("start", "end " + OnlineStatusCode.ERR_BAD_UUID), events);
        // The list keeps only the card that was there before the download.
        assertEquals(1, arcBlue.getVcardList().size());
    }

    @Test
    public void uuidLookupAnswersTheCardsUuidAndANullFieldGivesCode17() throws Exception {
        arcBlue.getVCardUUID(server.host(), "+33612345678", "Paris", "Office Paris", "alice@example.com");
        Host.waitFor("lookup", () -> events.size() == 1);
        // A match gives HTTP 200, the card's uuid and the queried host as the server name.
        assertEquals("uuid 200 uuid-1 " + server.host(), events.get(0));

        arcBlue.getVCardUUID(server.host(), "+33612345678", "Paris", "Office Lyon", "alice@example.com");
        Host.waitFor("lookup", () -> events.size() == 2);
        // Changing only the office name finds no card, so the result is 404 with a null uuid and
        // server.
        assertEquals("uuid 404 null null", events.get(1));

        arcBlue.getVCardUUID(server.host(), null, "Paris", "Office Paris", "alice@example.com");
        Host.waitFor("lookup", () -> events.size() == 3);
        // A null phone number yields the SDK's own error code in the httpStatus slot, with null
        // uuid and server.
        assertEquals("uuid " + OnlineStatusCode.ERR_INVALID_QUERY_PARAMETERS + " null null", events.get(2));
    }
}
