/*
 * Runs RevokeJobService against a local server holding two cards with different keys, and checks
 * which cards remain afterwards. Setup downloads both cards with Host.sdkWithCards, which removes
 * its own listener, then installs a listener that records only onVcardsRevoked. runRevokeJob
 * drives the job by hand and uses ArcBlue.isRevokeHappening to confirm the job was running and has
 * ended.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class RevokeTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private VcardServer server;
    private ArcBlue arcBlue;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        server.addCard("uuid-2", Host.card("Office Lyon", "Alice Martin", "3C4D", "FFEEDDCCBBAA99887766554433221100"));
        arcBlue = Host.sdkWithCards(app, server, "uuid-1", "uuid-2");
        arcBlue.setOnVcardDownloadedListener(new OnVcardOnlineEvent() {
            public void onVcardDownloadStart() { }
            public void onVcardDownloadEnd(int statusCode) { }
            public void onUUIDReceived(int httpStatus, String uuid, String serverName) { }
            public void onVcardsRevoked() { events.add("revoked"); }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the job as the system does and waits until it finishes. */
    private void runRevokeJob() throws InterruptedException {
        RevokeJobService job = Robolectric.buildService(RevokeJobService.class).create().get();
        // Returning true from onStartJob means the job carries on after returning, so the test
        // then waits for jobFinished.
        assertTrue(job.onStartJob(null));
        // The flag is already set when onStartJob returns, and must be cleared once the job has
        // finished.
        assertTrue(ArcBlue.isRevokeHappening);
        Host.waitFor("the revoke job to finish", () -> shadowOf(job).getIsJobFinished());
        assertFalse(ArcBlue.isRevokeHappening);
    }

    private List<String> confNames() {
        List<String> names = new ArrayList<>();
        for (Vcard card : arcBlue.getVcardList())
            names.add(card.getConfNameASCII().trim());
        return names;
    }

    @Test
    public void theJobDeletesTheCardTheServerRevoked() throws Exception {
        server.revoke("uuid-2");
        runRevokeJob();
        assertEquals(List.of("revoked"), events);
        // Only uuid-2's card goes, and the remaining two keep their order.
        assertEquals(List.of("Conf Mobile ID", "Office Paris"), confNames());
    }

    @Test
    public void withNothingRevokedOrTheServerRefusingNothingIsDeleted() throws Exception {
        runRevokeJob();
        // With nothing revoked, all three cards remain.
        assertEquals(List.of("Conf Mobile ID", "Office Paris", "Office Lyon"), confNames());

        // an access token the server never saw is refused at step 1
        server.revoke("uuid-2");
        ArcblueSPref.setAccessToken(app, "0011223344556677");
        runRevokeJob();
        assertEquals(List.of("Conf Mobile ID", "Office Paris", "Office Lyon"), confNames());
        // A refused run neither deletes a card nor fires onVcardsRevoked.
        assertEquals(List.of(), events);
    }
}
