package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(FreshSandboxRunner.class)
public class ActivationTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.device();
    }

    @Test
    public void getInstanceStartsTheForegroundServiceAndSchedulesTheRevokeJob() {
        ArcBlue arcBlue = ArcBlue.getInstance(app);

        assertEquals(TaptapService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(11);
        assertEquals(RevokeJobService.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());

        // the system creates the service it was asked to start
        TaptapService service = Robolectric.buildService(TaptapService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Ready to open doors", shadowOf(notification).getContentText());
        assertSame(arcBlue, ArcBlue.getInstance(app));
        // before activation there is no list and no check running
        assertNull(arcBlue.getVcardList());
        assertFalse(service.isSecurityCheckRunning());
        // without the Bluetooth permissions the service registers no receiver, and still stops
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        Robolectric.buildService(TaptapService.class).create().destroy();
    }

    @Test
    public void activateGeneratesTheMasterKeyOnceAndListsTheCsnCard() throws Exception {
        ArcBlue arcBlue = ArcBlue.getInstance(app);
        arcBlue.activate();
        // set only when the four generation threads' reports reach 110
        assertTrue(ArcblueSPref.isMasterKeyGenerated(app));

        List<Vcard> cards = arcBlue.getVcardList();
        assertEquals(1, cards.size());
        assertTrue(cards.get(0).isCSN());
        // a new CSN card holds its keys as the stored one does
        assertEquals(arcBlue.getDB().getVcardWithSiteCodeForNfc(Vcard.CSN_SITECODE).get(0).getKru(),
                Vcard.createCSNvCard(app, true).getKru());
        String part1 = app.getSharedPreferences(LibParam.conMasterThread1File(), Context.MODE_PRIVATE)
                .getString(LibParam.conMasterThread1Key(), null);
        byte[] part2 = Files.readAllBytes(new File(app.getFilesDir(), LibParam.conMasterThread2Key()).toPath());
        assertNotNull(part1);
        assertEquals(33, part2.length);

        // a second activation generates nothing again, and the key read back from the parts
        // opens the database again (the SQLCipher stand-in refuses another key)
        ArcBlue.getInstance(app).activate();
        assertEquals(part1, app.getSharedPreferences(LibParam.conMasterThread1File(), Context.MODE_PRIVATE)
                .getString(LibParam.conMasterThread1Key(), null));
        assertArrayEquals(part2, Files.readAllBytes(new File(app.getFilesDir(), LibParam.conMasterThread2Key()).toPath()));
        List<Vcard> again = arcBlue.getVcardList();
        assertEquals(1, again.size());
        assertEquals(cards.get(0).getId(), again.get(0).getId());
    }
}
