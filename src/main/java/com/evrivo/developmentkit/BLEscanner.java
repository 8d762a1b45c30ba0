package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Class responsible of all the Bluetooth Low Energy operations regarding
 * scanning, connection, authentication, cmd sending
 */
final class BLEscanner {
    private static final int STid_AID_0 = 0xBC;
    private static final int STid_AID_1 = 0x51;
    /**
     * These are compared as raw advertisement bytes, which put the 16-bit UUID 0x5301 of
     * ServiceUUID_D1 in little-endian order.
     */
    private static final byte[] STid_SUID = new byte[]{0x01, 0x53};
    private static final String ServiceUUID_D1 = "00005301-0000-1000-8000-00805f9b34fb";
    /**
     * 0xFF is the Bluetooth advertising type for manufacturer-specific data, and 0x03 is the type
     * for a complete list of 16-bit service UUIDs.
     */
    private static final int MANUFACTURERSPEC = 0x00FF;
    private static final int COMPLETELIST03SCUUID = 0x0003;
    private static final String DEVICE_NAME = "ARCblue";
    static final int SLOW_SCANNING_TIMEOUT = 30000;
    private static final long TOAST_TIMEOUT = 2000;
    private List<ArcBlueDevice> _devices = new ArrayList<>();
    private ArcBlueDevice _device;
    private BluetoothAdapter _btAdapter20;
    private BluetoothLeScanner _btAdapter21;
    private ScanSettings _btSettings;
    private List<ScanFilter> _btFilters;
    private Context ctx;
    private ArcBlue aBlue;
    private Handler handlePacketTimer;
    private Handler handSlowScanningMode;
    private volatile boolean isScanning;
    private volatile Object lock = new Object();
    private volatile boolean _scanForAuthen = false;
    private volatile boolean _stopScanUpdates = false;
    private volatile String lastDeviceAddress;
    private static BLEscanner instance;
    private long toastShowedAt = 0;
    BLEcommunicator bComm;
    private int SCAN_MODE = ScanSettings.SCAN_MODE_BALANCED;

    /**
     * Constructor Method
     *
     * @param ctx  Application context
     * @param aBlue ArcBlue instance
     */
    private BLEscanner(Context ctx, ArcBlue aBlue) {
        isScanning = false;
        this.ctx = ctx;
        this.aBlue = aBlue;
        bComm = BLEcommunicator.getInstance(ctx, aBlue, this, aBlue.getDB());
        initBLEadapter();
        // The balanced/low-power switching runs only on Android M and earlier.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            resetSlowScanningMode();
        }
        // An activated ArcBlue starts scanning as soon as the scanner is built.
        if (aBlue.isActivate()) {
            startScan();
        }
    }

    /**
     * Returns a BLEscanner instance
     * @param ctx  Application context
     * @param aBlue ArcBlue instance
     * @return BLEscanner
     */
    static BLEscanner getInstance(Context ctx, ArcBlue aBlue) {
        // There is no synchronization here. The context and ArcBlue passed on later calls are
        // ignored once the instance exists.
        if (instance == null)
            instance = new BLEscanner(ctx, aBlue);
        return instance;
    }

    /**
     * @return true while the scanner is scanning
     */
    boolean isScanning() {
        return isScanning;
    }

    /**
     * @return true if the communicator is connected
     */
    boolean isConnected() {
        return bComm.isConnected();
    }

    /**
     * @return true if the communicator is about to connect
     */
    boolean isGoingToConnect() {
        return bComm.isGoingToConnect();
    }

    /**
     * Starts the scan for ArcBlue devices
     */
    int startScan() {
        if (!Hardware.checkBluetoothPermission(ctx)) {
            return ArcBlueStatusCode.NEED_BLUETOOTH_PERMISSION;
        }

        if (!isBluetoothEnabled()) {
            return ArcBlueStatusCode.BLUETOOTH_DISABLED;
        }

        if (!this.aBlue.isActivate()) {
            return ArcBlueStatusCode.NOT_ACTIVATED;
        }
        if (_btAdapter21 == null || _btAdapter20 == null) {
            initBLEadapter();
        }
        if (_btAdapter21 != null && _btAdapter20 != null) {

            // A second start while already scanning returns 19. The current settings and filters
            // are left unchanged.
            if (isScanning()) {
                return ArcBlueStatusCode.ALREADY_SCANNING;
            }
            // The settings are rebuilt so that the current SCAN_MODE takes effect.
            _btSettings = new ScanSettings.Builder().setScanMode(SCAN_MODE).build();
            _btAdapter21.startScan(_btFilters, _btSettings, onLeScan);
            isScanning = true;
            // This enables handling of scan results, which stopScanForConnection turns off during
            // a connect.
            _scanForAuthen = true;
        } else {

            return ArcBlueStatusCode.BLUETOOTH_ERROR;
        }

        return ArcBlueStatusCode.OK;
    }

    void startScanAfterCooldown() {
        // When the radio scan is still running, only result handling is turned back on.
        if (!isScanning())
            startScan();
        else
            _scanForAuthen = true;
    }

    /**
     * Stops the scan for ArcBlue devices
     */
    void stopScan() {

        // The flags are cleared first, so the scanner counts as stopped even when the adapter call
        // below is skipped for lack of permission or Bluetooth.
        isScanning = false;
        _scanForAuthen = false;
        stopScanOnAdapter();
    }
    /**
     * This only stops result handling. The radio scan keeps running.
     */
    private void stopScanForConnection() {
        _scanForAuthen = false;
    }
    private void stopScanForUpdates(boolean _stop){
        _stopScanUpdates = _stop;
    }

    /**
     * Calls the adapter's method for stopping the scanning
     */
    private void stopScanOnAdapter() {
        if (!Hardware.checkBluetoothPermission(ctx)) {
            return;
        }

        if (!isBluetoothEnabled()) {
            return;
        }
        if (_btAdapter21 == null || _btAdapter20 == null) {
            initBLEadapter();
        }
        if (_btAdapter21 != null && _btAdapter20 != null) {
            try {
                _btAdapter21.stopScan(onLeScan);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    private ScanCallback onLeScan = new ScanCallback() {

        // The thread is started when the callback is built, but its handler appears only once
        // run() has executed. Results arriving before then are lost.
        private LooperThread thread = new LooperThread();
        {
            thread.start();
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results are dropped while connection handling is off (_scanForAuthen), while a
            // connect attempt holds updates (_stopScanUpdates), or before the looper thread has
            // created its handler.
            if (_scanForAuthen)
                if (!_stopScanUpdates)
                    if (thread.handler != null)
                        thread.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // This is the same lock that connectDeviceForRemote and
                                // connectDeviceForTaptap hold. Device list updates and connect
                                // attempts from scan results are therefore serialized with those
                                // public calls.
                                synchronized (BLEscanner.this.lock) {
                                    instance.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                                }
                            }
                        });
        }


        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    /**
     * When the packet timeout expires, this disconnects the GATT functions
     */
    private Runnable runResetPacketTimeout = new Runnable() {
        @Override
        public void run() {
            bComm.gattDisconnect(false);
        }
    };
    private Runnable runSlowScanningMode = new Runnable() {
        @Override
        public void run() {
            if (!(isConnected() || isGoingToConnect())) {
                setSlowScanMode();
            }
        }
    };

    /**
     * Initializes the Bluetooth adapter, the LE scanner and its scan filter
     */
    private void initBLEadapter() {
        if (_btAdapter20 == null) {
            _btAdapter20 = BluetoothAdapter.getDefaultAdapter();
        }
        if (_btAdapter21 == null) {
            // getBluetoothLeScanner returns null while Bluetooth is off. startScan then retries
            // initialization and returns 14 if the scanner is still null.
            _btAdapter21 = _btAdapter20.getBluetoothLeScanner();
            _btSettings = new ScanSettings.Builder().setScanMode(SCAN_MODE).build();
            _btFilters = new ArrayList<ScanFilter>();
            ScanFilter.Builder sBuilder = new ScanFilter.Builder();
            // A result must match both the device name and the service UUID to pass the filter.
            sBuilder.setDeviceName(DEVICE_NAME);
            sBuilder.setServiceUuid(ParcelUuid.fromString(ServiceUUID_D1));
            _btFilters.add(sBuilder.build());
        }
    }

    /**
     * Listener method called when scanning or advertisment has been found
     * @param bd           Bluetooth device
     * @param rssi         signal strength
     * @param scanRecord    data
     */
    private void onScanResult(final BluetoothDevice bd, final int rssi, final byte[] scanRecord) {

        byte[] serviceData = null;
        boolean isAIDFound = false;
        boolean isSuidFound = false;

        try {
            List<BTStructure> lst = BTPayloadParser.getInstance().parse(scanRecord);
            for (BTStructure ad : lst) {
                if (ad.getType() == MANUFACTURERSPEC) {
                    // A manufacturer-specific structure is accepted only at exactly 12 bytes: two
                    // AID bytes, then the payload that Util.subArray takes starting at index 2.
                    // Any other length, or a wrong AID, discards the whole advertisement, not just
                    // this structure.
                    if (ad.getData() != null && ad.getData().length == 12) {
                        // Bytes are signed in Java, so values above 0x7F read as negative and are
                        // shifted back into 0..255 before comparing. For example, 0xBC reads as
                        // -68, and -68 + 256 = 188, which equals STid_AID_0.
                        int aid0 = (int) ad.getData()[0];
                        int aid1 = (int) ad.getData()[1];
                        if (aid0 < 0)
                            aid0 += 256;
                        if (aid1 < 0) {
                            aid1 += 256;
                        }
                        if (aid0 == STid_AID_0 && aid1 == STid_AID_1) {
                            serviceData = Util.subArray(ad.getData(), 2, 10);
                            isAIDFound = true;
                            continue;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (ad.getType() == COMPLETELIST03SCUUID) {
                    if (Util.compareByteArrays(ad.getData(), STid_SUID)) {

                        isSuidFound = true;
                        continue;
                    } else {
                        return;
                    }
                }
            }
            // Both the AID and the service UUID must be present. An advertisement carrying only
            // one of them is ignored without an error.
            if (isAIDFound && isSuidFound) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    resetSlowScanningMode();
                }
                addUpdateDevice(bd, rssi, serviceData);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds or Updates an ArcBlueDevice by the address of the Bluetooth device, also calls the
     * OnScanActionSubject listener
     * @param device   BluetoothDevice
     * @param rssi     signal strength
     * @param scanData custom byte array
     */
    private void addUpdateDevice(BluetoothDevice device, int rssi, byte[] scanData) {
        // Devices are matched by address. Only an already-known device goes on to the connection
        // logic, so a reader's first advertisement only reports it as new and never triggers a
        // connect.
        for (int i = 0; i < _devices.size(); i++) {
            if (_devices.get(i).getDevice().getAddress().equals(device.getAddress())) {
                /**
                 * Update
                 */
                _devices.get(i).update(device, rssi, scanData);
                OnScanActionSubject.onUpdateDeviceFound(ctx, _devices.get(i));
                onUpdateArcBlueDevice();
                return;
            }
        }
        /**
         * Add new device
         */
        _devices.add(new ArcBlueDevice(ctx, device, rssi, scanData, aBlue));
        OnScanActionSubject.onNewDeviceFound(ctx, _devices.get(_devices.size() - 1));
    }

    /**
     * Sorts the devices by RSSI and tries the card, hands-free and automatic connections in turn,
     * showing a Toast message when no sitecode matches
     */
    private void onUpdateArcBlueDevice() {
        // Only a zero guard code goes on to the connection attempts. Any other code stops here.
        int authCode = connectDeviceGuardCheck();
        if (authCode == 77) {
            sortDevicesByRSSI();
            return;
        } else if (authCode != ArcBlueStatusCode.OK) {
            return;
        }
        // The strongest signal is sorted first, so each of the reader lookups below picks the
        // closest matching reader.
        sortDevicesByRSSI();
        // The modes are tried in order: card, then hands-free, then automatic. The first one that
        // returns 5 (connect started) ends the chain.
        int ccode = connectDeviceForCard();
        if (ccode == 5) {
            return;
        }
        toastWhenNoSitecode(2, ccode);
        int hcode = connectDeviceForHand();
        if (hcode == 5) {
            return;
        }
        toastWhenNoSitecode(3, hcode);
        int autoCode = connectDeviceForAuto();
        if (autoCode == 5) {
            return;
        }
        toastWhenNoSitecode(4, autoCode);

    }

    private void toastWhenNoSitecode(int mode, int code) {
        // Throttling uses TOAST_TIMEOUT (2000 ms). The timestamp is updated only when a toast is
        // shown, so only a shown toast suppresses a later one within the window.
        if (System.currentTimeMillis() < toastShowedAt + TOAST_TIMEOUT)
            return;
        if (code == ArcBlueStatusCode.SITECODE_NOT_EXIST) {
            toastShowedAt = System.currentTimeMillis();
            Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_contact_NoSiteCode), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Operates a Vcard authentication command on the communicator class
     * @param vCards  Vcard Object
     * @param mode int authentication mode
     */
    int authenticate(List<Vcard> vCards, final int mode) {
        connectDeviceWriteVcard(vCards, mode);
        // Every mode vibrates except 1 and 5, and 5 is always returned. A missing _device is
        // handled inside connectDeviceWriteVcard by resetting the going-to-connect flag.
        if (mode != 5 && mode != 1)


            Hardware.vibrateOnConnectIfEnabled(ctx);
        return 5;
    }

    /**
     * Connects to a remote ArcBlue reader using the BluetoothDevice object
     * @param vcard  Vcard Object
     * @param re_cmd remote command
     */
    int connectDeviceForRemote(Vcard vcard, byte re_cmd) {
        int code = connectDeviceGuardCheck();
        if (code != ArcBlueStatusCode.OK)
            return code;
        synchronized (this.lock) {
            // Scan updates stay paused for the whole selection. Every early return below
            // re-enables them, while the success path leaves them paused until
            // connectDeviceWriteVcard.
            stopScanForUpdates(true);
            _device = getReaderForRemote(vcard, re_cmd);
            if (_device == null) {
                stopScanForUpdates(false);
                return ArcBlueStatusCode.NO_ACTIVE_DEVICE;
            }
            if (!isReaderFirmwareAndBTSFirmwareCompatible()) {
                stopScanForUpdates(false);
                return 1;
            }

            // A reconnect to the reader that was used last is refused with 10 unless the
            // communicator reports it is ready for the same device.
            if (_device.getAddress().equals(lastDeviceAddress) && !bComm.isReadyForSameDevice()) {
                stopScanForUpdates(false);
                return ArcBlueStatusCode.BLE_COMM_COOLING;
            }
            Vcard vc = aBlue.getDB().getVcard(vcard.getConfName());
            if (vc == null) {
                stopScanForUpdates(false);
                return 99;
            }
            List<Vcard> vcl = new ArrayList<>();
            vcl.add(vc);
            /**
             * If true, then reader's sitecode matches Vcard sitecode
             */
            if (_device.isSitecodeMatch(vc)) {
                // Only a connect that goes ahead records the address and switches scan handling
                // off, so a 99 or 50 leaves later presses free.
                lastDeviceAddress = _device.getAddress();
                bComm.setGoingToConnect();
                stopScanForConnection();
                OnAuthenticationEventSubject.OnAuthenticationEventDetected(ctx, vcl, 1);
                return 5;
            }
            else {
                stopScanForUpdates(false);
                return ArcBlueStatusCode.SITECODE_NOT_EXIST;
            }
        }
    }

    /**
     * Connects to a remote ArcBlue reader using the BluetoothDevice object
     * @return code
     */
    private int connectDeviceForCard() {
        stopScanForUpdates(true);
        List<Vcard> vcl;
        vcl = getReaderAndVcardListForContact();
        // The contact and hands-free lookups leave _device set to the last ready reader even when
        // no vCard matches. In that case the call ends with 50 rather than 6. The auto lookup
        // behaves the same way.
        if (_device == null) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.NO_ACTIVE_DEVICE;
        }
        if (!isReaderFirmwareAndBTSFirmwareCompatible()) {
            stopScanForUpdates(false);
            return 1;
        }
        if (_device.getAddress().equals(lastDeviceAddress) && !bComm.isReadyForSameDevice()) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.BLE_COMM_COOLING;
        }
        /**
         * Reader and Vcard sitecode are a match , means connect to this device
         */
        if (vcl != null && vcl.size() != 0) {
            lastDeviceAddress = _device.getAddress();
            bComm.setGoingToConnect();
            stopScanForConnection();
            OnAuthenticationEventSubject.OnAuthenticationEventDetected(ctx, vcl, 2);
            return 5;
        } else {
            stopScanForUpdates(false);
            /**
             * Means that the device that responds to the tap has different sitecode
             * than the active Vcards of this device
             */
            return ArcBlueStatusCode.SITECODE_NOT_EXIST;
        }

    }

    /**
     * Connects to a remote ArcBlue reader using the BluetoothDevice object
     * @return code
     */
    private int connectDeviceForHand() {
        stopScanForUpdates(true);
        List<Vcard> vcl;
        vcl = getReaderAndVcardListForHand();
        if (_device == null) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.NO_ACTIVE_DEVICE;
        }
        if (!isReaderFirmwareAndBTSFirmwareCompatible()) {
            stopScanForUpdates(false);
            return 1;
        }
        if (_device.getAddress().equals(lastDeviceAddress) && !bComm.isReadyForSameDevice()) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.BLE_COMM_COOLING;
        }
        if (vcl != null && vcl.size() != 0) {
            lastDeviceAddress = _device.getAddress();
            bComm.setGoingToConnect();
            stopScanForConnection();
            OnAuthenticationEventSubject.OnAuthenticationEventDetected(ctx, vcl, 3);
            return 5;
        } else {
            stopScanForUpdates(false);
            /**
             * Means that the device that responds to the tap has different sitecode
             * than the active Vcards of this device
             */
            return ArcBlueStatusCode.SITECODE_NOT_EXIST;
        }

    }

    /**
     * Connects to a remote ArcBlue reader using the BluetoothDevice object
     * @return code
     */
    private int connectDeviceForAuto() {
        stopScanForUpdates(true);
        List<Vcard> vcl;
        vcl = getReaderAndVcardListForAuto();
        if (_device == null) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.NO_ACTIVE_DEVICE;
        }
        if (!isReaderFirmwareAndBTSFirmwareCompatible()) {
            stopScanForUpdates(false);
            return 1;
        }
        if (_device.getAddress().equals(lastDeviceAddress) && !bComm.isReadyForSameDevice()) {
            stopScanForUpdates(false);
            return ArcBlueStatusCode.BLE_COMM_COOLING;
        }

        if (vcl != null && vcl.size() != 0) {
            lastDeviceAddress = _device.getAddress();
            bComm.setGoingToConnect();
            stopScanForConnection();
            OnAuthenticationEventSubject.OnAuthenticationEventDetected(ctx, vcl, 4);
            return 5;
        } else {
            stopScanForUpdates(false);
            /**
             * Means that the device that responds to the tap has different sitecode
             * than the active Vcards of this device
             */
            return ArcBlueStatusCode.SITECODE_NOT_EXIST;
        }

    }

    /**
     * Connects to a remote ArcBlue reader using the Vcard object for Taptap reader, and writes it
     * @return code
     */
    int connectDeviceForTaptap() {
        int code = connectDeviceGuardCheck();
        if (code != ArcBlueStatusCode.OK)
            return code;
        synchronized (this.lock) {
            stopScanForUpdates(true);
            List<Vcard> vcl;
            vcl = getDeviceAndVcardListForTaptap();
            // The taptap lookup sets _device only on a vCard match, so no match here gives 6
            // rather than 50.
            if (_device == null) {
                stopScanForUpdates(false);
                return ArcBlueStatusCode.NO_ACTIVE_DEVICE;
            }
            if (!isReaderFirmwareAndBTSFirmwareCompatible()) {
                stopScanForUpdates(false);
                return 1;
            }
            if (_device.getAddress().equals(lastDeviceAddress) && !bComm.isReadyForSameDevice()) {
                stopScanForUpdates(false);
                return ArcBlueStatusCode.BLE_COMM_COOLING;
            }

            if (vcl != null && vcl.size() != 0) {
                lastDeviceAddress = _device.getAddress();
                bComm.setGoingToConnect();
                stopScanForConnection();

                OnAuthenticationEventSubject.OnAuthenticationEventDetected(ctx, vcl, 5);
                return 5;
            } else {
                stopScanForUpdates(false);
                /**
                 * Means that the device that responds to the tap has different sitecode
                 * than the active Vcards of this device
                 */
                return ArcBlueStatusCode.SITECODE_NOT_EXIST;
            }
        }
    }

    /**
     * Connects to a remote ArcBlue reader using the Vcard object, and writes it
     * @param vcl  Vcard object
     * @param mode authentication mode
     */
    private void connectDeviceWriteVcard(List<Vcard> vcl, int mode) {
        if (_device == null) {
            bComm.resetGoingToConnect();
            return;
        }
        defaultPacketState();
        bComm.fCtl = new FrameController(FrameController.INI_SMARTPHONE, 5000, 2000);
        bComm.fCtl.op = 64;
        bComm.fCtl.setvCards(vcl);
        bComm.fCtl.mode = mode;
        if (bComm.db == null) {
            bComm.db = aBlue.getDB();
        }
        aBlue.getDB().masterReconstructor(true);
        RndP.create(this.ctx);
        // The communicator and the frame controller are handed the same device object that was
        // selected by the lookup.
        bComm._device = _device;
        bComm.fCtl._device = _device;
        bComm.sWatch = new Stopwatch();
        bComm.sWatch.start();
        // connectGatt runs on the main looper. The call with a transport argument exists only from
        // Android M, so below M nothing connects here.
        new Handler(ctx.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    bComm._device.getDevice().connectGatt(ctx, false, bComm.bCommGattCallback, BluetoothDevice.TRANSPORT_LE);

                }
            }
        });
        // Updates are re-enabled as soon as the connect is posted, before the GATT connection
        // actually completes.
        stopScanForUpdates(false);
    }

    /**
     * Checks if the device is ready, and will be able to send/receive data among other
     * ArcBlue devices
     */
    private int connectDeviceGuardCheck() {

        // Checks run in this order and return the first failure: 12 for Bluetooth off or not
        // scanning, 7 for no devices seen, 10 for communicator or NFC not ready, 18 for connected
        // or connecting, 15 for a security check in progress.
        if (!isBluetoothActive()) {

            return ArcBlueStatusCode.NOT_SCANNING;
        }
        if (_devices.size() == 0) {

            return ArcBlueStatusCode.NO_DEVICE_EVER_FOUND;
        }
        if (!(bComm.isReadyForOtherDevice() && ArcBlue.isReadyForNfcComm())) {

            return ArcBlueStatusCode.BLE_COMM_COOLING;
        }

        if (bComm.isConnected()) {

            return ArcBlueStatusCode.ALREADY_CONNECTED;
        }
        if (bComm.isGoingToConnect()) {

            return ArcBlueStatusCode.ALREADY_CONNECTED;
        }
        TaptapService s = TaptapService.getInstance();
        /**
         * Checks if a security check is running on another thread
         */
        if (s != null) {
            if (s.isSecurityCheckRunning()) {

                return ArcBlueStatusCode.DB_CACULATING_HASH;
            }
        }
        return ArcBlueStatusCode.OK;
    }

    /**
     * Checks if Reader and Bluetooth Firmwares support BLF operations depending on the type
     * category of the device
     *
     * @return boolean
     */
    private boolean isReaderFirmwareAndBTSFirmwareCompatible() {
        // Categories 2 and 3 need reader firmware 5 or later, and category 4 needs 12 or later.
        // All three also need BT firmware 1 or later. Any other category is rejected.
        if (_device.getTypeCategory() == 2) {
            return (_device.getFirmware() >= 5 && _device.getBTfirmware() >= 1);
        } else if (_device.getTypeCategory() == 3) {
            return (_device.getFirmware() >= 5 && _device.getBTfirmware() >= 1);
        } else if (_device.getTypeCategory() == 4) {
            return (_device.getFirmware() >= 12 && _device.getBTfirmware() >= 1);
        }
        return false;
    }

    /**
     * Disables the pending packet timer thread
     */
    private void disablePacketTimer() {
        try {
            handlePacketTimer.removeCallbacks(runResetPacketTimeout);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Disconnects the GATT functions for a BluetoothDevice given,
     * removes any pending timer
     *
     * @param rm Object
     */
    void gattDisconnect(ArcBlueDevice rm) {
        // The listed entry and rm may be different objects, because the lookups return clones.
        // Both are marked disconnected.
        if (rm != null) {
            Iterator<ArcBlueDevice> iR = this._devices.iterator();
            ArcBlueDevice r;
            while (iR.hasNext()) {
                r = iR.next();
                if (r.getAddress().equals(rm.getAddress())) {
                    r.onDisconnect();
                    break;
                }
            }
        }
        disablePacketTimer();
        if (rm != null) {
            rm.onDisconnect();
        }
    }

    /**
     * Loads default packet values to work properly
     */
    private void defaultPacketState() {
        bComm.defaultPacketState(true);
    }

    /**
     * Restarts the packet timer
     * @param timeoutValue timeout in milliseconds
     */
    void resetPacketTimer(int timeoutValue) {
        if (this.handlePacketTimer == null)
            this.handlePacketTimer = new Handler(ctx.getMainLooper());
        disablePacketTimer();
        /**
         * If A04 timeout is not enough, devices gets disconnected
         */
        this.handlePacketTimer.postDelayed(runResetPacketTimeout, timeoutValue + 1);
    }

    /**
     * Sort devices array using RSSI
     */
    private void sortDevicesByRSSI() {
        if (_devices != null)
            if (_devices.size() != 0) {
                Collections.sort(_devices, new Comparator<ArcBlueDevice>() {
                    @Override
                    public int compare(ArcBlueDevice d_1, ArcBlueDevice d_2) {
                        // Sorting is in descending order of RSSI. For example, -40 sorts before
                        // -70, because -70 - (-40) = -30 is negative.
                        return d_2.getRSSI(BLEscanner.this.ctx) - d_1.getRSSI(BLEscanner.this.ctx);
                    }
                });
            }
    }



    /**
     * Gets a remote reader based on the remote command and sitecode
     * @param vcard Vcard object
     * @param re_cmd remote command
     * @return Object
     */
    private ArcBlueDevice getReaderForRemote(Vcard vcard, byte re_cmd) {
        _device = null;
        ArcBlueDevice rs;
        Iterator<ArcBlueDevice> iR = this._devices.iterator();
        while (iR.hasNext()) {
            rs = iR.next();
            /**
             * If remote reader and reader is ready has same sitecode as vcard check
             */
            if (rs.isReader()){
                if (rs.isReadyForRemote(re_cmd)){
                    if (rs.isSitecodeMatch(vcard)){
                        return rs.clone();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets a contact reader based on the sitecode
     * @return Vcard List
     */
    private List<Vcard> getReaderAndVcardListForContact() {
        _device = null;
        ArcBlueDevice rs;
        List<Vcard> vcl = null;
        Iterator<ArcBlueDevice> iR = this._devices.iterator();

        while (iR.hasNext()) {
            rs = iR.next();
            if (rs.isReader()) {
                if (rs.isReadyForContact(ctx)) {
                    _device = rs;
                    vcl = aBlue.getDB().getVcardWithSiteCode(rs, false);
                    /* If it is safe to send data, return, else continue loop */
                    if (vcl != null && vcl.size() > 0) {
                        _device = rs.clone();
                        return vcl;
                    }
                }
            }
        }
        return null;
    }

/**
 * Gets a hands-free reader based on the sitecode
 * @return Vcard List
 */
    private List<Vcard> getReaderAndVcardListForHand() {
        _device = null;
        ArcBlueDevice rs;
        List<Vcard> vcl = null;
        Iterator<ArcBlueDevice> iR = this._devices.iterator();
        while (iR.hasNext()) {
            rs = iR.next();
            if (rs.isReadyForHand(ctx) && rs.isReader()) {
                _device = rs;
                vcl = aBlue.getDB().getVcardWithSiteCode(rs, true);
                /* If it is safe to send data, return, else continue loop */
                if (vcl != null && vcl.size() > 0) {
                    _device = rs.clone();
                    return vcl;
                }
            }
        }

        return null;
    }

    /**
     * Gets a automatic reader based on the sitecode
     * @return Vcard List
     */
    private List<Vcard> getReaderAndVcardListForAuto() {
        _device = null;
        ArcBlueDevice rs;
        List<Vcard> vcl = null;
        Iterator<ArcBlueDevice> iR = this._devices.iterator();
        while (iR.hasNext()) {
            rs = iR.next();
            if (rs.isReader()) {
                if (rs.isReadyForAuto()) {
                    _device = rs;
                    vcl = aBlue.getDB().getVcardWithSiteCode(rs, true);
                    /* If it is safe to send data, return, else continue loop */
                    if (vcl != null && vcl.size() > 0) {
                        _device = rs.clone();
                        return vcl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets a taptap reader based on the sitecode
     * @return Vcard List
     */
    private List<Vcard> getDeviceAndVcardListForTaptap() {
        _device = null;
        ArcBlueDevice rs;
        List<Vcard> vcl = null;
        Iterator<ArcBlueDevice> iR = this._devices.iterator();
        while (iR.hasNext()) {
            rs = iR.next();
            if (rs.isReader()) {
                if (rs.isReadyForTaptap(ctx)) {
                    vcl = aBlue.getDB().getVcardWithSiteCode(rs, true);
                    /* If it is safe to send data, return, else continue loop */
                    if (vcl != null && vcl.size() > 0) {
                        _device = rs.clone();
                        return vcl;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks if Bluetooth is on and user wants to scan
     * @return boolean
     */
    private boolean isBluetoothActive() {
        // Connect attempts also require an active scan, so they are refused with 12 after
        // stopScan, even with Bluetooth on.
        if (_btAdapter20 == null)
            return false;
        return this._btAdapter20.isEnabled() && isScanning;
    }

    /**
     * Checks if Bluetooth is on
     * @return boolean
     */
    private boolean isBluetoothEnabled() {
        if (_btAdapter20 == null)
            return false;
        return this._btAdapter20.isEnabled();
    }

    /**
     * Switches to the normal scanning mode and schedules the slow scanning mode
     * after SLOW_SCANNING_TIMEOUT
     */
    private void resetSlowScanningMode() {
        if (handSlowScanningMode == null) {
            handSlowScanningMode = new Handler(ctx.getMainLooper());
        }
        setFastScanMode();
        removeSlowScanningCallback();
        // Each matching advertisement pushes the switch to low-power mode back by
        // SLOW_SCANNING_TIMEOUT (30000 ms). The switch is skipped while connected or connecting,
        // and nothing reschedules it until the next matching advertisement.
        handSlowScanningMode.postDelayed(runSlowScanningMode, SLOW_SCANNING_TIMEOUT);
    }

    /**
     * Remove callbacks for the handler
     */
    private void removeSlowScanningCallback() {
        try {
            handSlowScanningMode.removeCallbacks(runSlowScanningMode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets the normal scanning mode
     */
    private void setFastScanMode(){

        // Scan settings are fixed when startScan runs, so a mode change restarts the scan.
        // stopScan clears _scanForAuthen and startScan sets it again. If startScan fails, scanning
        // stays off.
        if(this.SCAN_MODE!= ScanSettings.SCAN_MODE_BALANCED){
            this.SCAN_MODE = ScanSettings.SCAN_MODE_BALANCED;
            if(isScanning()){
                stopScan();
                startScan();
            }
        }
    }

    /**
     * Sets the slow scanning mode
     */
    private void setSlowScanMode(){
        if(this.SCAN_MODE!= ScanSettings.SCAN_MODE_LOW_POWER){
            this.SCAN_MODE = ScanSettings.SCAN_MODE_LOW_POWER;
            if(isScanning()){
                stopScan();
                startScan();
            }
        }
    }

    /**
     * Handles Looper thread state, it runs a new Thread and sets the proper handler to be used by
     * the onScan listener
     */
    private class LooperThread extends Thread{
        public Handler handler;
        @Override
        public void run()
        {
            // The looper must be prepared before the Handler is created, so that the handler posts
            // to this thread.
            Looper.prepare();
            handler = new Handler();
            Looper.loop();
        }
    }


}
