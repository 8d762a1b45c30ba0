// Stand-in for a door reader (a device): it advertises through Robolectric's Bluetooth shadows as
// a reader does, answers the GATT frame exchange as its firmware would, and reads a phone's card
// over NFC, computing its side with the project's own Crypto and CMAC and the read key of its
// site's cards.
package com.evrivo.developmentkit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.nfc.cardemulation.HostApduService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DoorReader {
    /** Allowed modes of the advertisement's configuration. */
    public static final int MODE_CONTACT = 0x02, MODE_BUTTON = 0x04, MODE_TAPTAP = 0x08;

    private static final UUID SERVICE = uuid(0x5301), WRITE = uuid(0x4301), READ = uuid(0x4302),
            RNDR = uuid(0x4303), OP = uuid(0x4304);

    private static final String AID = "F051BC535469644D6F62696C652D4944";

    private final BluetoothDevice device;
    private final byte[] site;
    private final byte[] advertisement;
    private final String key;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic read, rndr, op;

    /** The card data of each exchange that ended with a good hash, as hex. */
    public final List<String> opened = new CopyOnWriteArrayList<>();

    private byte[] rndR, frameKey, iv;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private boolean lastFrameIn;

    /**
     * @param siteCode 4 hex digits, the site code of the cards it opens
     * @param key      the read key of those cards, 32 hex digits
     * @param modes    the modes it allows, MODE_ flags
     */
    public DoorReader(String address, String siteCode, String key, int modes) {
        this.key = key;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("ARCblue");
        site = Util.hexStringToByteArray(siteCode);
        // type MIFARE reader, firmware 8, BLE firmware 1, button address 0, allowed modes, site
        // code, levels: contact 0, tap-tap 3 (15 m), remote 3 (any distance), status 0
        byte[] config = {0x10, 8, 1, 0, (byte) modes, site[0], site[1], 0x03, 0x60, 0};
        advertisement = Util.concateArray(
                new byte[]{8, 0x09, 'A', 'R', 'C', 'b', 'l', 'u', 'e', 3, 0x03, 0x01, 0x53, 13, (byte) 0xFF, (byte) 0xBC, 0x51},
                config);

        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        read = characteristic(READ);
        rndr = characteristic(RNDR);
        op = characteristic(OP);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Sends one advertisement at this signal strength to every scan whose filters it passes.
     */
    public void advertise(int rssi) {
        ScanRecord record = ScanRecord.parseFromBytes(advertisement);
        ScanResult result = new ScanResult(device, record, rssi, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            boolean passes = filters == null || filters.isEmpty();
            for (int i = 0; !passes && i < filters.size(); i++)
                passes = filters.get(i).matches(result);
            ScanCallback callback = scan.scanCallback();
            if (passes && callback != null)
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Reads the first card of its site from a phone held to its antenna: selects the application,
     * asks for the site's cards, authenticates with the card's key, reads dataLength bytes and
     * checks their MAC, then the link is lost. Returns the data as hex, or null when an answer
     * does not check out.
     */
    public String readNfc(HostApduService phone, int dataLength) {
        try {
            byte[] id = phone.processCommandApdu(Util.hexStringToByteArray("00A4040010" + AID), null);
            byte[] count = phone.processCommandApdu(new byte[]{0x6C, site[0], site[1], 0}, null);
            if (id[7] != (byte) 0x90 || count[1] < 1)
                return null;
            byte[] challenge = phone.processCommandApdu(new byte[]{(byte) 0xA0, site[0], site[1], 1}, null);
            byte[] kxu = CMAC.computeCMAC(Util.hexStringToByteArray(key), Util.concateArray(new byte[]{1}, Util.subArray(id, 0, 7)));
            byte[] rndB = Crypto.decryptECB(kxu, Util.subArray(challenge, 1, 16));
            byte[] rndA = Util.randomByte(16);
            byte[] answer = phone.processCommandApdu(Util.concateArray(new byte[]{0},
                    Crypto.encryptCBC(kxu, Util.concateArray(rndA, rndB), new byte[16], "/NoPadding")), null);
            if (answer.length != 33 || !Arrays.equals(rndA,
                    Util.subArray(Crypto.decryptCBC(kxu, Util.subArray(answer, 1, 32), new byte[16], "/NoPadding"), 16, 16)))
                return null;
            byte[] kenc = CMAC.computeCMAC(kxu, Util.concateArray(rndA, rndB));
            byte[] kmac = CMAC.computeCMAC(kxu, Util.concateArray(rndB, rndA));

            byte[] response = phone.processCommandApdu(new byte[]{0x6D, 0, 0, 0, (byte) dataLength}, null);
            byte[] cipher = Util.subArray(response, 1, response.length - 17);
            byte[] mac = Util.subArray(response, response.length - 16, 16);
            if (!Arrays.equals(mac, CMAC.computeCMAC(kmac, Util.concateArray(new byte[]{0, 0, 1, site[0], site[1]}, cipher))))
                return null;
            byte[] iv = Crypto.encryptECB(kenc, Util.padTo16(new byte[]{0x55, (byte) 0xAA, site[0], site[1], 0, 1}));
            return Util.byteArrayToHexString(Util.subArray(Crypto.decryptCBC(kenc, cipher, iv, "/NoPadding"), 0, dataLength), false);
        } finally {
            phone.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        }
    }

    /**
     * A phone connects: the reader offers its service and answers through the connection.
     */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.setGattCallback(new Link(link.getGattCallback()));
        link.addDiscoverableService(service);
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(device.getAddress()));
    }

    /**
     * One frame written by the phone: [op, counter, 16 bytes]. The reader prepares what the phone
     * reads next.
     */
    private void onFrame(byte[] frame) {
        byte opCode = frame[0];
        int counter = frame[1] & 0x7F;
        byte[] payload = Arrays.copyOfRange(frame, 2, 18);
        if (frame[1] == 0) {
            // [op, 00, RndP] opens an exchange: H1 proves the reader holds the card's key
            byte[] rndP = payload;
            rndR = Util.randomByte(16);
            frameKey = Crypto.encryptECB_HASH_K(key, rndR);
            iv = rndR;
            data.reset();
            lastFrameIn = false;
            rndr.setValue(rndR);
            read.setValue(answer(opCode, 1, Crypto.encryptHASH16(key, Util.concateArray(rndP, rndR))));
        } else if (frame[1] == (byte) 0xFD) {
            // the phone gave up on this card and asks for the next one
            op.setValue(new byte[]{opCode, 0});
        } else if (!lastFrameIn) {
            byte[] plain = Util.xor(iv, Crypto.decryptECB(frameKey, payload));
            iv = payload;
            data.write(plain, 0, plain.length);
            lastFrameIn = (frame[1] & 0x80) == 0;
            if (!lastFrameIn)
                read.setValue(answer(opCode, counter + 1, new byte[16]));
        } else {
            // the closing hash over RndR and the data; H3 confirms it
            byte[] received = data.toByteArray();
            boolean good = Arrays.equals(payload, Crypto.encryptHASH16(key, Util.concateArray(rndR, received)));
            read.setValue(answer(opCode, counter + 1,
                    good ? Crypto.encryptHASH16(key, Util.concateArray(new byte[]{1}, received)) : new byte[16]));
            if (good)
                opened.add(Util.byteArrayToHexString(received, false));
        }
    }

    private static byte[] answer(byte opCode, int counter, byte[] body) {
        return Util.concateArray(new byte[]{opCode, (byte) counter}, body);
    }

    /** The connection as the phone sees it, with the reader reading each written frame first. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        /**
         * Delivered later, as a Bluetooth stack does, and not once the phone has closed the
         * connection.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isClosed())
                    phone.onConnectionStateChange(gatt, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onFrame(characteristic.getValue());
            phone.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
