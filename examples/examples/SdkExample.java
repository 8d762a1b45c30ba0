/*
 * Runs one scripted session of the SDK against a local vCard server and simulated door readers:
 * activation, two card downloads, a UUID lookup, then door openings by BLE contact, remote button,
 * NFC and tap-tap, and finally a revoke through the revoke job. The listeners only append lines to
 * events, and the test thread calls next() after each step, so every step waits for the event it
 * triggers before the next one starts. Reader addresses differ per step, and the idle periods let
 * time pass between modes.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.evrivo.developmentkit.ArcBlue;
import com.evrivo.developmentkit.DoorReader;
import com.evrivo.developmentkit.Host;
import com.evrivo.developmentkit.NFCService;
import com.evrivo.developmentkit.OnAuthenticationEvent;
import com.evrivo.developmentkit.OnVcardOnlineEvent;
import com.evrivo.developmentkit.RevokeJobService;
import com.evrivo.developmentkit.TaptapService;
import com.evrivo.developmentkit.Vcard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vcardserver.VcardServer;

/**
 * What a host app does with the SDK, on a device played by Robolectric, with the vCard server and
 * two door readers of stubs/. Run it with the README's command; it prints what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private static final String PARIS_KEY = "00112233445566778899AABBCCDDEEFF";
    private static final String LYON_KEY = "FFEEDDCCBBAA99887766554433221100";
    /**
     * Written by the SDK's listeners and read by the test thread through next(), so it is a list
     * that tolerates concurrent reads and writes.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Index of the first event not yet printed; next() moves it by exactly one.
     */
    private int printed;

    private void print(String line) {
        System.out.println("[SdkExample] " + line);
    }

    /**
     * Formats each card as its trimmed name and site code, e.g. a card named "Office Paris" of
     * site 1A2B gives "Office Paris (1A2B)", and the whole list as "[...]".
     */
    private String names(List<Vcard> cards) {
        List<String> names = new ArrayList<>();
        for (Vcard card : cards)
            names.add(card.getConfNameASCII().trim() + " (" + card.getSiteCode() + ")");
        return names.toString();
    }

    /** Waits for the SDK's listeners' next event and prints it. */
    private void next(String what) throws InterruptedException {
        // Only one event is printed per call, so the calls must match the events one for one; an
        // extra call waits for an event that never comes.
        Host.waitFor(what, () -> events.size() > printed);
        print(what + ": " + events.get(printed++));
    }

    @Test
    public void run() throws Exception {
        Application app = Host.device();
        try (VcardServer server = Host.vcardServer()) {
            server.addCard("uuid-paris", Host.card("Office Paris", "Alice Martin", "1A2B", PARIS_KEY));
            server.addCard("uuid-lyon", Host.card("Office Lyon", "Alice Martin", "3C4D", LYON_KEY));

            // getInstance returns the same object on every call; before activate() the card list
            // is null, so names() is only called after it.
            ArcBlue arcBlue = ArcBlue.getInstance(app);
            arcBlue.activate();
            print("activated; cards: " + names(arcBlue.getVcardList()));

            arcBlue.setOnVcardDownloadedListener(new OnVcardOnlineEvent() {
                public void onVcardDownloadStart() { }
                public void onVcardDownloadEnd(int statusCode) { events.add("download ended with " + statusCode); }
                public void onUUIDReceived(int httpStatus, String uuid, String serverName) {
                    events.add("HTTP " + httpStatus + ", UUID " + uuid + " from " + serverName);
                }
                public void onVcardsRevoked() { events.add("cards revoked"); }
            });
            arcBlue.setOnAuthenticationEventListener(new OnAuthenticationEvent() {
                public void onAuthenticationEventDetected(List<Vcard> cards, int mode) {
                    events.add("reader detected in mode " + mode + " for " + names(cards));
                    // The detection callback starts authentication itself with the cards and mode
                    // it received; its outcome arrives later through onAuthenticationCompleted.
                    arcBlue.authenticate(cards, mode);
                }
                public void onAuthenticationCompleted(String name, int rssi, int status) {
                    events.add("authentication of " + name.trim() + " at RSSI " + rssi + " ended with " + status);
                }
            });

            // Each download waits for its end event before the next begins, so the Paris card is
            // stored before the Lyon card.
            for (String uuid : new String[]{"uuid-paris", "uuid-lyon"}) {
                arcBlue.downloadVcard(uuid, server.host());
                next("download of " + uuid);
            }
            print("cards: " + names(arcBlue.getVcardList()));
            arcBlue.getVCardUUID(server.host(), "+33612345678", "Paris", "Office Lyon", "alice@example.com");
            next("UUID lookup");

            DoorReader paris = new DoorReader("00:11:22:33:44:55", "1A2B", PARIS_KEY, DoorReader.MODE_CONTACT);
            // Two advertisements, the second closer: they produce two events, the detection and
            // then the completed authentication.
            paris.advertise(-60);
            paris.advertise(-40);
            next("BLE scan");
            next("BLE authentication");

            DoorReader lyon = new DoorReader("00:11:22:33:44:66", "3C4D", LYON_KEY, DoorReader.MODE_BUTTON);
            lyon.advertise(-70);
            // Gives the scan time to record the Lyon advertisement; a press with no reader
            // recorded returns 7 instead of starting an exchange.
            Host.idle(2500);
            // Index 2 follows download order: the CSN card listed at activation is 0, Paris is 1,
            // Lyon is 2.
            Vcard lyonCard = arcBlue.getVcardList().get(2);
            print("remote button: " + arcBlue.connectDeviceForRemote(lyonCard, ArcBlue.BUTTON_1_ADR));
            next("remote reader");
            next("remote authentication");
            arcBlue.stopScan();

            Host.idle(5500);
            arcBlue.turnNfcFeatureOn();
            NFCService nfc = Robolectric.buildService(NFCService.class).create().get();
            print("NFC read by the Paris reader: " + paris.readNfc(nfc, 4));
            next("NFC authentication");

            Host.idle(5500);
            arcBlue.turnTaptapOn();
            arcBlue.setTaptapSensitivityLevel(4);
            arcBlue.startScan();
            TaptapService service = Robolectric.buildService(TaptapService.class).create().get();
            // The tap-tap service runs its security check on creation; the readers advertise only
            // once it has ended.
            Host.waitFor("the security check", () -> !service.isSecurityCheckRunning());
            DoorReader parisGate = new DoorReader("00:11:22:33:44:77", "1A2B", PARIS_KEY, DoorReader.MODE_TAPTAP);
            parisGate.advertise(-40);
            parisGate.advertise(-40);
            // Taps reach the SDK only through a registered accelerometer listener, so Host.tap
            // waits until one exists.
            Host.waitFor("the accelerometer", () -> !shadowOf(app.getSystemService(android.hardware.SensorManager.class)).getListeners().isEmpty());
            Host.tap(app, 2);
            next("tap-tap");
            next("tap-tap authentication");

            server.revoke("uuid-lyon");
            RevokeJobService job = Robolectric.buildService(RevokeJobService.class).create().get();
            // The job is started by hand with null parameters; it records them and passes them
            // back to jobFinished.
            job.onStartJob(null);
            next("revoke job");
            // The revoked event can arrive before the job finishes, so the list is printed only
            // after the job reports finished.
            Host.waitFor("the job to finish", () -> shadowOf(job).getIsJobFinished());
            print("cards after the revoke: " + names(arcBlue.getVcardList()));
        }
    }
}
