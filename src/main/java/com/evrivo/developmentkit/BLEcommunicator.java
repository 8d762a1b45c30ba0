/*
 * Runs one Android BLE session with a reader or encoder device as a state machine inside a GATT
 * callback. On connect it discovers services and reads the OP characteristic. It then writes a
 * random challenge (RndP), reads the device's RndR and checks a keyed hash. After that it
 * exchanges chained, encrypted frames (op byte, frame-number byte, payload) through the WRITE and
 * READ characteristics until a closing hash is checked. The state field records which reply is
 * expected next, and every characteristic read and write is posted to the main looper, so each
 * callback only picks and queues the next step. Failures lead to disconnection, and gattDisconnect
 * closes the GATT, stores data, wipes session secrets and starts the cooldowns that gate the next
 * connection.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * There is a single instance, created through getInstance, so the GATT callback, cooldown flags
 * and session fields carry over between connections; restartPacketState, gattDisconnect and
 * flushCriticalData reset them for each new session.
 */
final class BLEcommunicator {

	
	private Context ctx;
	private Handler handlerMainLooper;
	ArcBlueDevice _device;
	Stopwatch sWatch;
	FrameController fCtl;
	private BLEscanner bScan;
	private ArcBlue aBlue;
	protected DB db;
	/**
	 * Cleared when a connection comes up and set again by the cooldown runnables or by the
	 * pre-connection timeout. They are volatile because handler runnables and GATT callbacks write
	 * them on different threads.
	 */
	private volatile boolean readyForSameDevice = true;
	private volatile boolean readyForOtherDevice = true;
	/**
	 * Counts reconnection attempts after a disconnect that happens before the protocol has
	 * started; gattDisconnect resets it to 0.
	 */
	private int retryReconect = 0;
	private volatile boolean isConnected = false;
	private volatile boolean isGoingToConnect = false;
	/**
	 * Set once RndP has been written on this connection; together with bit 7 of the OP's second
	 * byte it makes a reader poll OP again instead of starting a new exchange.
	 */
	private boolean isBLEExchangeHappened = false;

	/**
	 * Ops started in encoder mode; gattDisconnect passes this list to OP.isSomeDataEncoded to
	 * decide whether to recompute the DB hash. It is recreated on each service discovery and
	 * nulled on the reader path.
	 */
	private List<Integer> lstOP;
	/**
	 * Next expected step: STATE_DEFAULT (99) when idle, BLE_STATE_0 and BLE_STATE_1 during connect
	 * and discovery, and the STATE_* values from 2 to 13 for protocol steps. All of these values
	 * are distinct.
	 */
	private int state = 99;
	private static final int STATE_DEFAULT = 99;
	private static final int STATE_READ_OP = 2;
	private static final int STATE_WRITE_RNDP = 3;
	private static final int STATE_READ_RNDR = 4;
	private static final int STATE_READ_HASH = 5;
	private static final int STATE_WRITE_HASH = 6;
	private final int PAUSE_READ_RNDR = 200;
	

	
	final BluetoothGattCallback bCommGattCallback = new BluetoothGattCallback() {
		
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		
		switch (newState) {
		
		// restartPacketState puts state at BLE_STATE_0 and clears both ready flags, so no other
		// connection starts until the cooldowns run. Clearing isBleCommStateTimeoutRequired stops
		// the pending pre-connection timeout from setting those flags again.
		case BluetoothProfile.STATE_CONNECTED:
			isConnected = true;
			isBleCommStateTimeoutRequired = false;
			restartPacketState();
			if (state != BLE_STATE_0) {
				gattDisconnect(gatt, false);
				break;
			}
			state = BLE_STATE_1;
			// Kept so that gattDisconnect(boolean), which callers outside the callback use, can
			// reach the current connection.
			_gatt  = gatt;  
			if (_device == null) {
				gattDisconnect(gatt);
				break;
			}
			
			_device.onConnect(); 
			// The result arrives in onServicesDiscovered, which goes on only while state is
			// BLE_STATE_1.
			gatt.discoverServices();
			OnScanActionSubject.onDeviceConnect(ctx, _device);
			CallUI.onConnect(ctx);
			break;

		case BluetoothProfile.STATE_DISCONNECTED:	
			// retry the connection while still in the default or connecting state
			if (_device != null && (state==STATE_DEFAULT || state == BLE_STATE_0
					|| state == BLE_STATE_1)) {
				// The post-increment compares before counting. With RETRY_RECONNECT 5, disconnects
				// seen at counts 0 to 4 reconnect, and the one that raises the count to 5 also
				// refreshes the GATT cache. The next one fails the test, sets statusCode 21 and
				// gives up.
				if(retryReconect++ < RETRY_RECONNECT) {
					// refresh the GATT cache on the last retry
					if (retryReconect == RETRY_RECONNECT)
						refreshDeviceCache(gatt);
					
					restartPacketState();
					// The old GATT is closed before connectGatt opens a new one with the same
					// callback, so the retry reports back through onConnectionStateChange.
					try { gatt.close(); }
					catch (Exception e) { e.printStackTrace(); }
					_device.getDevice().connectGatt(ctx, false, bCommGattCallback);
	
				}
				else {
					if (fCtl != null)
						fCtl.statusCode = 21;
					gattDisconnect(gatt, false);
				}
			}
			else if (fCtl != null && fCtl.statusCode == 0 && isConnected){
				gattDisconnect(gatt, true);
			}
			else 
				gattDisconnect(gatt, false);
			
		break;
			
		}
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {											
		
		if(status == BluetoothGatt.GATT_SUCCESS) {								
			// Only discovery started by the connect branch proceeds, so late or repeated discovery
			// callbacks are dropped.
			if (state != BLE_STATE_1) {
				return;
			}
			
			_gatt = gatt;
			isBLEExchangeHappened = false;
			lstOP = new ArrayList<Integer>();
			// When fCtl already holds op 64 or 65, the OP read is skipped and RndP is written
			// straight away. Otherwise the OP characteristic is read and its value chooses the op.
			if (fCtl != null && isVcardOrCSNwriteOP()) {
				readerCommStateAfterOP(gatt);
				setCooldownTime();
			} else {
				readCharacHandler(gatt, getCharac_OP(gatt));
				state=STATE_READ_OP;
			}
		}	
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				
		// Each read reply pushes the scanner's packet timer out by BLE_STATE_TIMEOUT (3500 ms).
		bScan.resetPacketTimer(BLE_STATE_TIMEOUT);
		
		if (characteristic == null) 
			gattDisconnect(gatt, false);
		else if(status == BluetoothGatt.GATT_SUCCESS) {
			_gatt = gatt;
			// Replies are dispatched by a substring of the characteristic UUID string; a
			// successful read of any other characteristic queues nothing.
			if (characteristic.getUuid().toString().contains(CharUUID_OP))
				onCharacRead_OP(gatt, characteristic);
			else if(characteristic.getUuid().toString().contains(CharUUID_RNDR))			
				onCharacRead_RNDR(gatt, characteristic);
			else if (characteristic.getUuid().toString().contains(CharUUID_READ))
				onCharacRead_READ(gatt, characteristic);
		}	
		else {
			// failed read: retry the same characteristic
			if(characteristic.getUuid().toString().contains(CharUUID_OP)) {
				readCharacHandler(gatt, getCharac_OP(gatt));
			}	else if(characteristic.getUuid().toString().contains(CharUUID_RNDR)) {
				if (_device!=null){
					if (_device.isReader()) {
						// A reader gets the same 200 ms pause before the RNDR read is retried as
						// before the first try.
						threadSleep(PAUSE_READ_RNDR);
					}
				}
				readCharacHandler(gatt, getCharac_RNDR(gatt));
			}	else if(characteristic.getUuid().toString().contains(CharUUID_READ)) {
				readCharacHandler(gatt, getCharac_READ(gatt));
			}	else {
				gattDisconnect(gatt, false);
			}

		}
	}
	
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		// Write callbacks advance by the state set just before the write was queued, not by which
		// characteristic was written.
		bScan.resetPacketTimer(BLE_STATE_TIMEOUT);
		_gatt = gatt;
		byte [] rndR = _device.getRndR();
		switch (state) {
			case STATE_WRITE_HASH:
				// After the phone's hash has been written, the device's data packets are read from
				// READ in STATE_READ_PACK.
				state = STATE_READ_PACK;
				readCharacHandler(gatt, getCharac_READ(gatt));
				break;
			case STATE_WRITE_RNDP:
				isBLEExchangeHappened = true;
				stateReadRndR(gatt);
         		break;
			case STATE_WRITE_ACK:
				state = STATE_READ_PACK;
				readCharacHandler(gatt, getCharac_READ(gatt));
				break;
			case STATE_WRITE_OUT_AFTER_IN:
				 // Sends the first data-out frame once the incoming data is acknowledged. The
				 // frame is XORed with the IV, encrypted with key k, and the ciphertext becomes
				 // the next IV, chaining the frames. The header is op and frame number, and the
				 // state stays STATE_READ_ACK unless this was the last frame.
				 byte [] dataOut_ = fCtl.getDataOutFrame();
			    byte[] dataOutEncTmp = Util.xor(fCtl.IV, dataOut_);
			    byte dataOutFrameNumber = fCtl._2_2n_1_in_2m_1();
			    byte[] dataOutEncFrame = null;
				CallUI.onPacketSent(ctx, fCtl,  dataOutFrameNumber, dataOut_);		
					dataOutEncFrame = Crypto.encryptECB(fCtl.get_k(), dataOutEncTmp);
				fCtl.IV = dataOutEncFrame;
			    byte[] blePacketFrameOut = Util.concateArray(new byte[2], dataOutEncFrame);
			    blePacketFrameOut[0] = fCtl.op;
			    blePacketFrameOut[1] = dataOutFrameNumber;
			    state = STATE_READ_ACK;
			    if(fCtl.isDataOutLastFrame())
			    	state = STATE_WRITE_OUT_HASH;
			    writeCharacHandler(gatt, blePacketFrameOut);
				break;
			case STATE_WRITE_OUT_HASH: // all data sent: send the closing hash, then read the answer
				// The closing hash covers RndR followed by all data out, keyed with Ku; the
				// device's answer is checked in STATE_READ_LAST_HASH.
				byte[] base_0x01 = rndR;
				byte[] dataOut = fCtl.getDataOut();
				byte[] HASH_INPUT_0x01 = Util.concateArray(base_0x01, dataOut);
				byte[] hash0x01 = Crypto.encryptHASH16(fCtl.Ku, HASH_INPUT_0x01);
				byte[] bleData0x01 = Util.concateArray(new byte[2], hash0x01);
				bleData0x01[0] = fCtl.op;
				bleData0x01[1] = fCtl._2_2n_1_in_2m_1_1();
				state = STATE_READ_LAST_HASH;
			  writeCharacHandler(gatt, bleData0x01); 
				break;
			case STATE_WRITE_NEXT_VCARD:
				// Reached after a hash mismatch has asked for the next vcard. With no vcard left,
				// status 20 and a toast report a bad key. Otherwise OP is read again, and on the
				// reader path that loads the next vcard and restarts the challenge.
				if (fCtl.isLastVcard()) {
					fCtl.statusCode = 20;
					toastOnBadKeyAuth();
					gatt.disconnect();
					break;
				}
				readCharacHandler(gatt, getCharac_OP(gatt));
				break;
			case STATE_READ_ACK:
			// The state was set before this write completed; the device's reply is read from READ.
			case STATE_READ_LAST_HASH:
				readCharacHandler(gatt, getCharac_READ(gatt));
				break;
		}
	}
	};
	

	/**
	 * Toasts must run on the main thread, so the toast and the failure beep or vibration are
	 * posted to the main looper.
	 */
	private void toastOnBadKeyAuth() {
		handlerMainLooper.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_invalid_key), Toast.LENGTH_SHORT).show();	
				feedbackOnAuthenFailed();
			}
		});
	}


	/**
	 * The state is set before the 200 ms pause. The sleep blocks the callback thread, and it also
	 * applies when _device is null.
	 */
	private void stateReadRndR (BluetoothGatt gatt) {
		state = STATE_READ_RNDR;
		if (_device == null || _device.isReader()) {
			threadSleep(PAUSE_READ_RNDR);
		} 
		readCharacHandler(gatt, getCharac_RNDR(gatt));
	}
	
/**
 * Byte 0 of the OP value is the op code and byte 1 goes to the reader path as the next-op flags. A
 * null value queues no next step.
 */
private void onCharacRead_OP (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
		if(characteristic.getValue() == null) 
			return;
		CallUI.onOpCodeRead(ctx, characteristic.getValue()[0], characteristic.getValue()[1]);
		if (_device.isEncoder()) {
			if (onCharacRead_OP_isEncoder(gatt, characteristic)) { 
				return;
			}
		}else{ 
			onCharacRead_OP_isReader(gatt, characteristic.getValue()[1]);
		}
 
		// Cooldown times come from fCtl, except when the encoder path refused the op and has
		// already set its own times.
		setCooldownTime();
	}
	
	private void setCooldownTime() {
		
		// Without fCtl the defaults apply: 3000 ms before the same device and 1000 ms before any
		// other device.
		if (fCtl != null ) {
			COOLDOWN_TIME_SAME_DEVICE = fCtl.getCOOLDOWN_TIME_SAME_DEVICE();
			COOLDOWN_TIME_OTHER_DEVICE = fCtl.getCOOLDOWN_TIME_OTHER_DEVICE();
		}else {
			COOLDOWN_TIME_SAME_DEVICE = COOLDOWN_TIME_DEFAULT;
			COOLDOWN_TIME_OTHER_DEVICE = COOLDOWN_TIME_IF_FAILED_DEFAULT;
		}
	}
	
	private void onCharacRead_OP_isReader(BluetoothGatt gatt, byte nextOP) {
		
		if (fCtl == null) return;
		// Reader sessions record no ops, so they do not trigger the DB hash recomputation in
		// gattDisconnect.
		lstOP = null;
		// exchange already done on this connection: poll the OP characteristic again
		if (Util.getBitLogic(nextOP, 7) && 
			isBLEExchangeHappened) {
			 readCharacHandler(gatt, getCharac_OP(gatt));
			 return;
		}
		// A bad frame flagged by an earlier READ check ends the session with status 3 instead of
		// starting a new challenge.
		if(fCtl.disconnectOnBadFrame) {
			fCtl.statusCode = 3;
			CallUI.onEnd(fCtl, ctx);
			OnScanActionSubject.onStatusUpdate(ctx, fCtl.statusCode);
			gatt.disconnect();
		}		
		else {
			readerCommStateAfterOP(gatt);
		}			
	}
	
	/**
	 * For op 64 or 65, each pass loads the next vcard, and when none loads the session ends with
	 * failure feedback. The challenge frame is op, fCtl.f00() and RndP, written in
	 * STATE_WRITE_RNDP.
	 */
	private void readerCommStateAfterOP(BluetoothGatt gatt) {
		byte[] bleData;
		if (isVcardOrCSNwriteOP()) {
			OnScanActionSubject.onOPcodeRead(ctx, _device, fCtl.op);
			if (!fCtl.loadNextVcard()) {
				feedbackOnAuthenFailed();
				CallUI.onEnd(fCtl, ctx);
				OnScanActionSubject.onStatusUpdate(ctx, fCtl.statusCode);
				gatt.disconnect();
				return;
			}
		}
		byte []  rndP = RndP.get();
		bleData = Util.concateArray(new byte[2], rndP);
		bleData[0] = fCtl.op;
		bleData[1] = fCtl.f00();
		state = STATE_WRITE_RNDP;	
		writeCharacHandler(gatt, bleData);
	}
	
	/**
	 * Each OP read in encoder mode builds a new FrameController. The method returns true only when
	 * the op is refused, which tells the caller to skip setCooldownTime because default cooldowns
	 * are already set.
	 */
	private boolean onCharacRead_OP_isEncoder(BluetoothGatt gatt, BluetoothGattCharacteristic cOP) {
		fCtl = new FrameController(FrameController.INI_ARCBLUE);
		fCtl.op = cOP.getValue()[0];
		fCtl.op = (byte) (fCtl.op < 0 ? 256+fCtl.op : fCtl.op);
						
						OnScanActionSubject.onOPcodeRead(ctx, _device, fCtl.op);
						// Op -1 or 0, or a nonzero second byte, is not acted on; OP is read again,
						// so the phone keeps polling until a usable op appears.
						if(fCtl.op == -1 || fCtl.op == 0 || cOP.getValue()[1] != 0) {
							readCharacHandler(gatt, getCharac_OP(gatt));
							return false;
						}
						// A refused op sets both cooldowns to 3000 ms and disconnects.
						if(!OP.isAllowed(fCtl)) {
							COOLDOWN_TIME_SAME_DEVICE = COOLDOWN_TIME_DEFAULT;
							COOLDOWN_TIME_OTHER_DEVICE = COOLDOWN_TIME_DEFAULT;
							gattDisconnect(gatt, false);
							return true;
						}
								byte []  rndP = RndP.get();
								lstOP.add(Integer.valueOf(fCtl.op));
								byte[] bleData = Util.concateArray(new byte[2], rndP);
								bleData[0] = fCtl.op;
								bleData[1] = fCtl.f00();
								state = STATE_WRITE_RNDP;	
								writeCharacHandler(gatt, bleData);	
						return false;
	}
	
	private void onCharacRead_RNDR (BluetoothGatt gatt, BluetoothGattCharacteristic cRNDR) {
		byte[] rndR = cRNDR.getValue();
		if (_device.getTypeCategory() == 4) {
			// an all-zero RNDR is not ready yet: read it again
			if (Arrays.equals(rndR, new byte[16])) {
				readCharacHandler(gatt, getCharac_RNDR(gatt));
				return;
			}
		}
		// Stores RndR, waits 250 ms on the callback thread, then reads the device's first hash
		// from READ in STATE_READ_HASH.
		_device.setRandR(rndR);
		state = STATE_READ_HASH;
		threadSleep(250);
		readCharacHandler(gatt, getCharac_READ(gatt));
		CallUI.onStart(fCtl, ctx);
	}
	
	private void refreshDeviceCache(BluetoothGatt gatt){
	    try {
	     // hidden BluetoothGatt.refresh() clears the cached services
	     Method method = gatt.getClass().getMethod("refresh", new Class[0]);
	     if (method != null) {
	            method.invoke(gatt, new Object[0]);
	     }
	    }
	    catch (Exception e) {
			 // A reflection failure is only logged, and the reconnect goes ahead without a cache
			 // refresh.
			 e.printStackTrace();
	    }
	}
	
	private void onCharacRead_READ(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		byte [] decreptData = characteristic.getValue();
		// Byte 1 of every READ reply is checked by fCtl.isFrameCounterMatch before any state is
		// handled. A mismatch sets status 3; op 36 goes back to OP polling with
		// disconnectOnBadFrame false, and any other op disconnects.
		if (!fCtl.isFrameCounterMatch(decreptData[1])) {
			fCtl.statusCode = 3;
			fCtl.disconnectOnBadFrame = true;
			
			if (fCtl.op == 36) {
				fCtl.disconnectOnBadFrame = false;
			} else {
				fCtl.disconnectOnBadFrame = true;
			}
				
			if (fCtl.op == 36) {
				readCharacHandler(gatt, getCharac_OP(gatt));
			} else {
				gatt.disconnect();
			}
			return;
		}
		byte [] rndR = _device.getRndR();
		// Here base_0x01 holds the RndP value, not a constant.
		byte []base_0x01 = RndP.get();
		byte []bleData;
		switch (state) {
		case STATE_READ_HASH:
		{
			// Ku comes from OP.getKey for this op, and the device's hash must equal HASH16(Ku,
			// RndP || RndR). Both the session key k and the starting IV are taken from RndR.
			fCtl.Ku = OP.getKey(fCtl);
			byte [] hashInput = Util.concateArray(base_0x01, rndR);
			byte [] hashExpected = Crypto.encryptHASH16(fCtl.Ku, hashInput);
			fCtl.hash_In = Util.subArray(decreptData, 2, 16);
			fCtl.set_k(rndR);
			fCtl.IV = rndR;
			// The received hash is kept in hash_In. If it matches RndP || RndR, the phone sends
			// its data first. Otherwise it is checked again in STATE_READ_PACK against RndP ||
			// RndR || data in, once the device's packets have arrived.
			if (Util.compareByteArrays(hashExpected, fCtl.hash_In)) {
				// authenticated: start sending the data out frames
				OP.loadDataOnWriteOnlyOP(fCtl, db);
				byte [] dataOutFrame = fCtl.getDataOutFrame();
				byte [] dataOutEncTmp = Util.xor(fCtl.IV, dataOutFrame);
				byte dataOutFrameNumber = fCtl._2_2n_1_in_2m_1();
				CallUI.onPacketSent(ctx, fCtl, dataOutFrameNumber, dataOutFrame);
				byte [] dataOutEncFrame = Crypto.encryptECB(fCtl.get_k(), dataOutEncTmp);
				fCtl.IV = dataOutEncFrame;
				bleData = Util.concateArray(new byte[2], dataOutEncFrame);
				bleData[0] = fCtl.op;
				bleData[1] = dataOutFrameNumber;
				state = STATE_READ_ACK;
				if (fCtl.isDataOutLastFrame())
					state = STATE_WRITE_OUT_HASH;
				writeCharacHandler(gatt, bleData);
			}
			else if (isVcardOrCSNwriteOP()) {
				// hash mismatch: ask for the next vcard
				bleData = new byte[18];
				// The request frame is 18 bytes: op, -3 and sixteen zero bytes.
				bleData[0] = fCtl.op;
				bleData[1] = -3;
				state = STATE_WRITE_NEXT_VCARD;
				writeCharacHandler(gatt, bleData);
			}
			else {
				// Other ops answer with HASH16(Ku, RndR || RndP), the reverse order of the
				// device's hash, and then read the device's data packets.
				fCtl.set_in_to1();
				byte [] hashOutInput = Util.concateArray(rndR, base_0x01);
				byte [] hashOut = Crypto.encryptHASH16(fCtl.Ku, hashOutInput);
				bleData = Util.concateArray(new byte[2], hashOut);
				bleData[0] = fCtl.op;
				bleData[1] = fCtl._in_1();
				state = STATE_WRITE_HASH;
				writeCharacHandler(gatt, bleData);
			}
			break;
		}
		case STATE_READ_PACK:
		{
			// Bit 7 of the frame-number byte, as tested by Util.getBitLogic, asks for an ACK and
			// so marks that more packets follow.
			boolean isAcknowledgeRequired = Util.getBitLogic(decreptData[1], 7);
			byte []decryptedData =  Util.subArray(decreptData, 2, 16);
			// Mirrors the sender: ECB-decrypt with k, XOR with the previous ciphertext (the IV),
			// and then the received ciphertext becomes the new IV.
			byte [] decreptExtract = Crypto.decryptECB(fCtl.get_k(), decryptedData);
			decreptExtract = Util.xor(fCtl.IV, decreptExtract);
			fCtl.appendDataIn(decreptExtract);
			fCtl.IV = decryptedData;
			CallUI.onPacketRecieve(fCtl, decreptData[1], decreptExtract, ctx);
			
			if (isAcknowledgeRequired ) {
				// intermediate packet: acknowledge it and read the next one
				bleData = Util.concateArray(new byte[2], fCtl.ACK);
				bleData[0] = fCtl.op;
				bleData[1] = fCtl._2n_in_1();
				
				state = STATE_WRITE_ACK;
				writeCharacHandler(gatt, bleData);
			}
			else
			{
				// hash over RNDP, RNDR and the received data
				byte [] base = Util.concateArray(base_0x01, rndR, fCtl.getDataIn());	
				byte [] encryptPrepackStart = Crypto.encryptHASH16(fCtl.Ku, base);
				fCtl.dataUsable = Util.compareByteArrays(encryptPrepackStart, fCtl.hash_In);
				
				if (fCtl.dataUsable){
					fCtl.dataUsable = true;
					
					// Verified incoming data is handed to OP.loadDataAfterReadOP. The ACK is then
					// written in STATE_WRITE_OUT_AFTER_IN, whose write callback sends the first
					// data-out frame.
					OP.loadDataAfterReadOP(fCtl, db);
					
					bleData = Util.concateArray(new byte[2], fCtl.ACK);
					bleData[0] = fCtl.op;
					bleData[1] = fCtl._2n_in_1();

					state = STATE_WRITE_OUT_AFTER_IN;
					writeCharacHandler(gatt, bleData);
				}
				else {
					fCtl.dataUsable = false;
					fCtl.statusCode = 1;
					// Unless fCtl auto-disconnects, auto-restart is signalled after 200 ms. The
					// link then drops if disconnectAfter is set; otherwise a reader polls OP again
					// after 50 ms.
					if (!fCtl.isAutoDisconnect()) {
						threadSleep(200);
						OnBleCommSubject.onBleCommAutoRestart(ctx, fCtl);
						if (fCtl.disconnectAfter)
							gatt.disconnect	();
						else {
							threadSleep(50);
							if (_device.isReader())
								readCharacHandler(gatt, getCharac_OP(gatt));							
						} 
					} else { 
						CallUI.onEnd(fCtl, ctx);
						gatt.disconnect();
					}
				}
			}
			break;
		}
		case STATE_READ_ACK:
		{
			// frame acknowledged: send the next data out frame
			fCtl.mInc();
			byte [] dataOutFrame = fCtl.getDataOutFrame();
			byte [] dataOutEncTmp = Util.xor(fCtl.IV, dataOutFrame);
			byte dataOutFrameNumber = fCtl._2_2n_1_in_2m_1();
			CallUI.onPacketSent(ctx, fCtl, dataOutFrameNumber, dataOutFrame);
			byte [] dataOutEncFrame = Crypto.encryptECB(fCtl.get_k(), dataOutEncTmp);
			fCtl.IV = dataOutEncFrame;
			bleData = Util.concateArray(new byte[2], dataOutEncFrame);
			bleData[0] = fCtl.op;
			bleData[1] = dataOutFrameNumber;
			state = STATE_READ_ACK;
			if (fCtl.isDataOutLastFrame())
				state = STATE_WRITE_OUT_HASH;
			writeCharacHandler(gatt, bleData);
			break;
		}
		case STATE_READ_LAST_HASH:
		{
			byte [] hashIn = Util.subArray(decreptData, 2, 16);
			byte [] dataOut = fCtl.getDataOut();
			// The device's closing hash must equal HASH16(Ku, 0x01 || data out). A match sets
			// status 0 and stores the result through OP.storeDataOnReadComplete.
			byte [] hashInput = Util.concateArray(new byte[1], dataOut);
			hashInput[0] = 1;
			if (Util.compareByteArrays(hashIn, Crypto.encryptHASH16(fCtl.Ku, hashInput))) {
				fCtl.statusCode = 0;
				OP.storeDataOnReadComplete(fCtl, db);
				if (isVcardOrCSNwriteOP()) {
					if (fCtl != null) {
						OnAuthenticationEventSubject.OnAuthenticationCompleted(ctx,
								fCtl.getThisVcard().getNameASCII(), _device.getRSSI(ctx), 0);
					}
				}
				feedbackOnAuthenPassed();
			} else {
				fCtl.statusCode = 1;
				feedbackOnAuthenFailed();
			}
			CallUI.onEnd(fCtl, ctx);
			OnScanActionSubject.onStatusUpdate(ctx, fCtl.statusCode);
			// This is evaluated as (op not 4 and not a reader) or not auto-disconnect. When true,
			// the link stays up and polls OP again after 2 ms, unless an auto-restart with
			// disconnectAfter drops it. When false, for example for a reader with auto-disconnect,
			// the link is dropped.
			if (fCtl.op != 4 && !_device.isReader() || !fCtl.isAutoDisconnect()) {
				if (!fCtl.isAutoDisconnect()) {
					threadSleep(2);
					OnBleCommSubject.onBleCommAutoRestart(ctx, fCtl);
					if (fCtl.disconnectAfter) {
						gatt.disconnect();
						return;
					}
				}
				threadSleep(2);
				readCharacHandler(gatt, getCharac_OP(gatt));
			} else {
				gatt.disconnect();
			}
			break;
		}
		}
	}
	
	
	private boolean isVcardOrCSNwriteOP() {
		// Ops 64 and 65 take the vcard path and give beep and vibration feedback.
		return fCtl != null && (fCtl.op == 64 || fCtl.op== 65);
	}
	
	private void feedbackOnAuthenPassed(){
		
		if (isVcardOrCSNwriteOP()) {
			Hardware.playBeepOnPassedIfEnabled();		
			Hardware.vibrateOnPassedIfEnabled(ctx);
		}
		
	}
	
	
	private void feedbackOnAuthenFailed(){
		
		if (isVcardOrCSNwriteOP()) {
			Hardware.playBeepOnFailedIfEnabled();		
			Hardware.vibrateOnfailedIfEnabled(ctx);
		}
		
	}
	
	private BluetoothGattCharacteristic getCharac_WRITE(BluetoothGatt gatt) {
		return getCharac(gatt, CharUUID_WRITE);
	}
	
	private BluetoothGattCharacteristic getCharac_READ(BluetoothGatt gatt) {
		return getCharac(gatt, CharUUID_READ);
	}
	
	private BluetoothGattCharacteristic getCharac_RNDR(BluetoothGatt gatt) {
		return getCharac(gatt, CharUUID_RNDR);
	}
	private BluetoothGattCharacteristic getCharac_OP(BluetoothGatt gatt) {
		return getCharac(gatt, CharUUID_OP);
	}
	/**
	 * Matches by substring of the UUID strings and returns the first characteristic containing the
	 * fragment inside any service containing ServiceUUID_D1. It returns null when none is found,
	 * which writeCharacteristic treats as a failure.
	 */
	private BluetoothGattCharacteristic getCharac(BluetoothGatt gatt, String uuid) {
		BluetoothGattCharacteristic charac;
		for (BluetoothGattService gattService : gatt.getServices())  {
			if(!gattService.getUuid().toString().contains(ServiceUUID_D1))
					continue;
			for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
				charac = characteristic;
				if(charac.getUuid().toString().contains(uuid)) 
					return charac;
			}
		}
		return null;
	}
	
	/**
	 * Posted to the main looper with no delay, so the GATT write runs after the current callback
	 * returns. A write that still cannot be queued after its retries closes the session.
	 */
	private void writeCharacHandler(final BluetoothGatt gatt, final byte[] blePacket) {
		int delay = 0;

		handlerMainLooper.postDelayed(new Runnable() {
           @Override
           public void run() {
           		if(!writeCharacteristic(gatt, blePacket)) {
           			gattDisconnect(gatt, false);
           		}		
            }
         }, delay);
	}
	
	/**
	 * Posted the same way as writes; a read that cannot be queued after its retries closes the
	 * session.
	 */
	private void readCharacHandler(final BluetoothGatt gatt, final BluetoothGattCharacteristic charac) {
		int delay = 0;

		
		handlerMainLooper.postDelayed(new Runnable() {
           @Override
           public void run() {
           		
           		if(!readCharacteristic(gatt, charac)) {
           			gattDisconnect(gatt, false);
           		}
           	
            }
         }, delay);
       }
	
	private boolean readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic charac){
       	int retry  = 0;
       	// Tries up to RETRY_READ_CHARAC (3) times; Android returns false when the request could
       	// not be queued, for example while another GATT operation is pending.
       	while(retry != RETRY_READ_CHARAC) {
           	if(gatt.readCharacteristic(charac)) return true;
           	retry++;
           	threadSleep(0);
      	}
           return false;
	}

	private boolean writeCharacteristic(BluetoothGatt gatt, byte[] bleData){
       	int retry  = 0;
       	
       	BluetoothGattCharacteristic charac;
       	charac = getCharac_WRITE(gatt);
       	if(charac == null) return false;
       	
           charac.setValue(bleData);
           // The default write type asks for a response, so onCharacteristicWrite fires on
           // completion and drives the next step.
           charac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
       	while(retry != RETRY_WRITE_CHARAC) {
           	if(gatt.writeCharacteristic(charac)) return true;
           	retry++;
           	threadSleep(0);
      	}
           return false;
	}
	
	/**
	 * An interrupt is only logged, and the sleep blocks whichever thread calls it, including GATT
	 * callback threads.
	 */
	private void threadSleep(int time) {
		
			try{
				Thread.sleep(time);
			}catch(InterruptedException e){
			e.printStackTrace();
			}

		
	}
	
	private static BLEcommunicator instance;
	private BluetoothGatt _gatt;
	/**
	 * Set by setCooldownTime or by a refused op, and read by runCoolDownTimer in milliseconds.
	 */
	private int COOLDOWN_TIME_OTHER_DEVICE;
	private int COOLDOWN_TIME_SAME_DEVICE;

	private static final int RETRY_WRITE_CHARAC = 3;
	private static final int RETRY_READ_CHARAC = 3;
	static final int COOLDOWN_TIME_DEFAULT = 3000;
	static final int COOLDOWN_TIME_IF_FAILED_DEFAULT = 1000;
	/**
	 * 10000 ms guard around the pre-connection phase; each packet pushes the scanner's timer out
	 * by 3500 ms.
	 */
	private static final int BLE_STATE_TIMEOUT_BEFORE_CONN = 10000;
	private static final int BLE_STATE_TIMEOUT = 3500;
	private static final int RETRY_RECONNECT = 5;
	private static final int CLEAR_CACHE_RR = 5;
	private static final int BLE_STATE_0 = 0;
	private static final int BLE_STATE_1 = 1;
	private static final int STATE_READ_PACK = 7;
	private static final int STATE_WRITE_ACK = 8;
	private static final int STATE_WRITE_OUT_AFTER_IN = 9;
	private static final int STATE_READ_ACK = 10;
	private static final int STATE_WRITE_OUT_HASH = 12;
	private static final int STATE_WRITE_NEXT_VCARD = 13;
	private static final int STATE_READ_LAST_HASH = 11;
	
	/**
	 * Fragments matched with contains against the full UUID strings of services and
	 * characteristics.
	 */
	private static final String ServiceUUID_D1 =	"00005301";
	private static final String CharUUID_WRITE = "00004301";
	private static final String CharUUID_READ	 = "00004302";
	private static final String CharUUID_RNDR	 = "00004303";
	private static final String CharUUID_OP  	 = "00004304";


	
	
	private BLEcommunicator (Context ctx, ArcBlue blue, BLEscanner bScan, DB db) {
		
		this.ctx = ctx;
		this.aBlue = blue;
		this.bScan = bScan;
		this.db = db;
		handlerMainLooper = new Handler(this.ctx.getMainLooper());
	}
	
	/**
	 * Only the first call's arguments are used; later calls return the existing instance
	 * unchanged.
	 */
	static BLEcommunicator getInstance(Context ctx, ArcBlue blue, BLEscanner bScan, DB db) {
		if (instance == null)
			instance = new BLEcommunicator(ctx, blue, bScan, db);
		
		return instance;
	}
	

	
	/**
	 * A Handler built without a looper binds to the looper of the thread that constructs the
	 * instance.
	 */
	private Handler coolDownTimerHand = new Handler();
	private Runnable sameDeviceCooldownTimer = new Runnable() {

		public void run() {
			readyForSameDevice = true;
		}
	};
	
    private Runnable otherDeviceCooldownTimer = new Runnable() 
    {
        public void run() {
        	readyForOtherDevice = true;
        }
    };
    
    /**
     * Removes pending runnables first, so each disconnect restarts both countdowns. With default
     * times, the same device becomes ready after 3000 ms and other devices after 1000 ms. It also
     * tells the scanner to resume scanning after the cooldown.
     */
    private void runCoolDownTimer(boolean previousConnSuccess) {
        int time_same_device = COOLDOWN_TIME_SAME_DEVICE;
        int time_other_device =  COOLDOWN_TIME_OTHER_DEVICE;
        bScan.startScanAfterCooldown();
        
        coolDownTimerHand.removeCallbacks(sameDeviceCooldownTimer);
        coolDownTimerHand.removeCallbacks(otherDeviceCooldownTimer);
  
        coolDownTimerHand.postDelayed(sameDeviceCooldownTimer, time_same_device);
        coolDownTimerHand.postDelayed(otherDeviceCooldownTimer, time_other_device);
    }
     
	private Handler bleStateTimeoutHand = new Handler();
    private Runnable bleStateTimeoutRun = new Runnable() {
    	public void run() {
    		// These are two separate checks, and both can run. The comm flag is still set only if
    		// no connection cleared it, and the conn flag only if gattDisconnect did not clear it.
    		if (isBleCommStateTimeoutRequired) {
    			readyForSameDevice = true;
    			readyForOtherDevice = true;
    		} if (isBleConnStateTimeoutRequired) {
    			resetGoingToConnect();
    			isConnected = false;
    		}
    	}
    };
	
	

    private void restartPacketState() {
		state = BLE_STATE_0;
		readyForSameDevice = false;
		readyForOtherDevice = false;
    }
    
    /**
     * Arms the 10000 ms timeout and sets state back to STATE_DEFAULT; when asked, it also blocks
     * both readiness checks until a cooldown or the timeout sets them again.
     */
    void defaultPacketState(boolean setCooldownTimerFlagsFalse) {
    	isBleCommStateTimeoutRequired = true;
    	bleStateTimeoutHand.postDelayed(bleStateTimeoutRun, BLE_STATE_TIMEOUT_BEFORE_CONN);		
		state = STATE_DEFAULT;
		if (setCooldownTimerFlagsFalse) {
			readyForSameDevice = false;
			readyForOtherDevice = false;
		}
    }
    
	private void setStateToDefault() {
		state = STATE_DEFAULT;
	}
	
	boolean isReadyForOtherDevice() {
		return readyForOtherDevice;
	}
	boolean isReadyForSameDevice() {
		return readyForSameDevice;
	}


	/**
	 * Static flags, shared with the timeout runnable and cleared by connect and disconnect.
	 */
	private static boolean isBleCommStateTimeoutRequired = false;
	private static boolean isBleConnStateTimeoutRequired = false;

	boolean isConnected() {		 
		return isConnected;
	}
	
	void setGoingToConnect() {
		isBleConnStateTimeoutRequired = true;
		isGoingToConnect = true;
	}
	void resetGoingToConnect() {
		isGoingToConnect = false;
	}
	boolean isGoingToConnect() {
		return isGoingToConnect;
	}


	
	
	/**
	 * Resets state to STATE_DEFAULT and closes the stored _gatt; the private overload below leaves
	 * state as it is.
	 */
	void gattDisconnect(boolean previousConnSuccess) {
		
		runCoolDownTimer(previousConnSuccess);
		setStateToDefault();
		gattDisconnect(_gatt);
	}	
	
	private void gattDisconnect(BluetoothGatt gatt, boolean previousConnSuccess) {
		
		runCoolDownTimer(previousConnSuccess);
		gattDisconnect(gatt);
	}
	

	private void gattDisconnect(BluetoothGatt gatt) {
		try { gatt.disconnect(); } 
		catch (Exception e) { e.printStackTrace(); }
		try { gatt.close(); }
		catch (Exception e) { e.printStackTrace(); }
		// isConnected is read before it is cleared at the end, so the disconnect event is sent
		// only when a link had been up.
		if (isConnected)
			OnScanActionSubject.onDeviceDisconnect(ctx, _device);
		CallUI.onDisconnect(ctx, isConnected);
		// Ops recorded in encoder mode may have changed stored data, so the DB hash is recomputed
		// before the DB is closed.
		if (OP.isSomeDataEncoded(lstOP)) {
			aBlue.getDB().recalculateAndStoreDBhash();
		}
		if (db!= null)
			db.dbClose(null);
		
		TaptapService tService = TaptapService.getInstance();
		if ( tService != null)
			tService.securityCheckStart();	
		
		retryReconect = 0;				
		// Session secrets are wiped on every disconnect, whatever the outcome.
		flushCriticalData();

		isBleConnStateTimeoutRequired = false;
		resetGoingToConnect();
		isConnected = false;
		
		bScan.gattDisconnect(_device);
	}	
	
	/**
	 * The wipe runs later on the main thread, so fCtl stays set until the queued message is
	 * handled.
	 */
	private void flushCriticalData() {
		// wipe session secrets on the main thread
		new Handler(ctx.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				RndP.flush();
		        if (fCtl != null)
		           	fCtl.flush();
		        Crypto.flush();
		        fCtl = null;
			}
		}.obtainMessage(0, null).sendToTarget();
		
	}
}
