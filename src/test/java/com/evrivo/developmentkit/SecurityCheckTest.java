/*
 * Exercises the security check that TaptapService runs when created and again on each
 * securityCheckStart call. Setup downloads one card and routes intrusion codes from
 * OnIntrusionDetectedSubject into detections. waitForTheCheck polls isSecurityCheckRunning before
 * those codes are read. Tests contrast changes made through the SDK's DB class, which must pass,
 * with a device model change and a row edited straight in SQLite, each of which must report a code
 * and kill the process.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

@RunWith(FreshSandboxRunner.class)
public class SecurityCheckTest {
    private final List<Integer> detections = new CopyOnWriteArrayList<>();
    private Application app;
    private VcardServer server;
    private TaptapService service;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
        server = Host.vcardServer();
        server.addCard("uuid-1", Host.card("Office Paris", "Alice Martin", "1A2B", Host.KEY));
        Host.sdkWithCards(app, server, "uuid-1");
        OnIntrusionDetectedSubject.setOnIntrusionDetectedListener(detections::add);
        // the system creates the SDK's service, whose start runs the check
        service = Robolectric.buildService(TaptapService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void waitForTheCheck() throws InterruptedException {
        Host.waitFor("the check to finish", () -> !service.isSecurityCheckRunning());
        // let the reports posted to the main thread run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aCleanDatabasePassesAgainAndAgain() throws Exception {
        // First waits for the check that creating the service started, then runs a second one.
        waitForTheCheck();
        service.securityCheckStart();
        waitForTheCheck();
        assertEquals(List.of(), detections);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void cardsAReaderOrTheServerChangeAreWhatTheListAndTheCheckSee() throws Exception {
        waitForTheCheck();
        DB db = ArcBlue.getInstance().getDB();
        // getConfName returns hex text, which is why it is concatenated with other hex below.
        String conf = db.getVcardWithSiteCodeForNfc("1A2B").get(0).getConfName();
        // a reader sets the card's read key, the server its write key
        db.UpdateVcardKey(Util.hexStringToByteArray(conf + "0000" + "FFEEDDCCBBAA99887766554433221100"));
        db.updateVcardKeyForOnline(conf, 1, null, "0123456789ABCDEF0123456789ABCDEF");
        Vcard card = db.getVcardWithSiteCodeForNfc("1A2B").get(0);
        // The card read back shows both updates: the read key from the reader path and the write
        // key from the server path.
        assertEquals("FFEEDDCCBBAA99887766554433221100", card.getKru());
        assertEquals("0123456789ABCDEF0123456789ABCDEF", card.getKwu());
        service.securityCheckStart();
        waitForTheCheck();

        // a reader deletes the card
        db.deleteVcard(Util.hexStringToByteArray(conf + "0000"));
        // Only the card present before any download is left.
        assertEquals(1, ArcBlue.getInstance().getVcardList().size());
        service.securityCheckStart();
        waitForTheCheck();
        // Neither the key updates through DB nor the delete are flagged, and the process lives on.
        assertEquals(List.of(), detections);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void anEmulatorFoundAfterACleanCheckIsStillDetected() throws Exception {
        waitForTheCheck();
        ShadowBuild.setModel("Emulator");
        // Each poll restarts the check, and the wait ends once code 54 has been reported.
        Host.waitFor("the detection", () -> {
            service.securityCheckStart();
            return detections.contains(54);
        });
        // The detection also ends the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aCardChangedBehindTheSdksBackEndsTheProcess() throws Exception {
        waitForTheCheck();
        // Opens the SDK's database file directly, going around the DB class.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(LibParam.DATABASE_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            ContentValues values = new ContentValues();
            values.put(DB.VCARDS_SITE_CODE, "FFFF");
            // Exactly one row had site code 1A2B, and it now reads FFFF.
            assertEquals(1, db.update(LibParam.TABLE_VCARDS, values, DB.VCARDS_SITE_CODE + " = ?", new String[]{"1A2B"}));
        }

        service.securityCheckStart();
        waitForTheCheck();
        Host.waitFor("the detection", () -> detections.contains(ArcBlueStatusCode.DB_TAMPERED));
        Host.waitFor("the process to end", () -> ShadowProcess.wasKilled(Process.myPid()));
        // After reporting DB_TAMPERED, the service has also stopped itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
