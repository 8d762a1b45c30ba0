package examples;

import android.app.Application;

import com.evrivo.developmentkit.DoorReader;
import com.evrivo.developmentkit.Host;
import com.facebook.react.bridge.ReactApplicationContext;
import com.mellarel.app.club_weekin.STiD.JsThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vcardserver.VcardServer;

/**
 * React Native's part around the STiD module, on a device played by Robolectric, with the vCard
 * server and a door reader of stubs/: the package builds the module on React Native's module
 * thread, JS calls its methods, and every "STiDEvents" payload JS receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private int printed;

    private void printEvents(ReactApplicationContext js, int upTo) throws InterruptedException {
        Host.waitFor(upTo + " events", () -> js.emittedEvents.size() >= upTo);
        while (printed < js.emittedEvents.size())
            System.out.println("[ReactNativeExample] " + js.emittedEvents.get(printed++));
    }

    @Test
    public void run() throws Exception {
        Application app = Host.device();
        try (VcardServer server = Host.vcardServer()) {
            server.addCard("uuid-paris", Host.card("Office Paris", "Alice Martin", "1A2B", KEY));
            ReactApplicationContext reactContext = new ReactApplicationContext(app);
            JsThread js = new JsThread(reactContext);

            js.call(module -> module.startBlueInstance());
            js.call(module -> module.initSTiDBridge());
            printEvents(reactContext, 1);
            js.call(module -> module.downloadVcard("uuid-paris", server.host()));
            printEvents(reactContext, 3);
            js.call(module -> module.refreshList());
            printEvents(reactContext, 4);

            js.call(module -> module.startScan());
            DoorReader reader = new DoorReader("00:11:22:33:44:55", "1A2B", KEY, DoorReader.MODE_CONTACT | DoorReader.MODE_BUTTON);
            reader.advertise(-60);
            reader.advertise(-40);
            printEvents(reactContext, 7);

            Host.idle(5500);
            reader.advertise(-70);
            js.call(module -> module.buttonRemotePress("2", 1));
            printEvents(reactContext, 9);
            js.call(module -> module.stopScan());
            js.quit();
        }
    }
}
