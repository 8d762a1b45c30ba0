/*
 * Runs a long-lived service that watches the accelerometer for a double tap and then asks ArcBlue
 * to connect to a reader. BLE scan callbacks drive it: each reader sighting starts the sensor and
 * restarts a 30-second timer that tears the sensor down unless ArcBlue is connected. Each sample
 * becomes a gravity-removed change magnitude, is averaged over a five-slot ring buffer, and steps
 * a four-state rise, drop, rise, drop machine. Its thresholds come from TapParam at the stored
 * sensitivity, and delayed Handler runnables return it to the first state. Static flags report
 * whether an instance is alive and allow one detection per tap.
 */
package com.evrivo.developmentkit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

public final class TaptapService extends IntentService implements OnScanAction, OnBleComm, OnTaptapSettings {

	/**
	 * Set in onCreate and cleared in onDestroy; ReceiverTaptapService reads it to decide whether
	 * to start the service.
	 */
	private static boolean isRunning = false;

	/**
	 * Null before onCreate and after onDestroy.
	 */
	private static TaptapService instance;

	public TaptapService() {
		super("TaptapService");
	}

	/**
	 * method to access the private static instance variable
	 * 
	 * @return
	 */
	protected static TaptapService getInstance() {
		return instance;
	}

	private boolean isDeviceMoving = false;

	/**
	 * Milliseconds without a new accepted motion value before runIsDeviceMoving clears
	 * isDeviceMoving.
	 */
	private int isMovingTimeout = 60000;

	public static void stopSelfService() {
		// When no instance is alive, getInstance() returns null and the NullPointerException is
		// swallowed, so callers may invoke this at any time.
		try {
			getInstance().stopSelf();
		} catch (Exception e) {
		}
	}

	/**
	 * Registered only on API 23 and below. Only screen-on and screen-off actions are filtered in,
	 * so the CPU is held while the screen is off and released when it comes back on.
	 */
	private BroadcastReceiver BroadcastWake = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Wake.acquireCPU(context);
			} else {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Wake.releaseCPU(context);
				}
			}

		}
	};

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Build.VERSION.SDK_INT <= 23) {
			Wake.acquireCPU(this);
		}
	}
    
	private void startForegroundService() {
		// Below API 26 no channel is created and startForeground is never called. Channel ID "2"
		// and notification ID 2 are used together.
		if (Build.VERSION.SDK_INT >= 26) {
			String CHANNEL_ID = "2";
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					"ForegroundService",
					NotificationManager.IMPORTANCE_HIGH);

			((NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

			Notification notification = new Notification.Builder(this, CHANNEL_ID)
					.setContentTitle(getApplicationName(ctx)).setColor(1991339)
					.setSmallIcon(R.drawable.notification_icon_material_design)
					.setContentText(ctx.getResources().getString(R.string.foreground_notification_body))
					.build();

			startForeground(2, notification);
		}
	}
	
	public static String getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	private Context ctx;

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		// ctx and instance must be set before the calls below, because each of them reads ctx.
		ctx = this;
		instance = this;

		startForegroundService();
		// initArcblue assigns aBlue itself and also returns it. No sensor is registered yet; that
		// waits for a reader sighting in onUpdateDeviceFound.
		aBlue = initArcblue();
		setTapTapSensitivity();
		enableTaptapFeature();
		if (Build.VERSION.SDK_INT <= 23) {
			setScreenActionReceiver();
		}
		
		// ad tamper check result setter
		MyClassLib.tamperAndIntrusionDetection(this, aBlue);
		
		// Only runs once ArcblueSPref reports a generated master key; otherwise securityCheck
		// stays null.
		securityCheckStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Registered only with the Bluetooth permission
		try { unregisterReceiver(btReceiver); } catch (IllegalArgumentException e) { }
		aBlue.removeOnBleCommListener(this);
		aBlue.removeOnScanActionListener(this);
		// Clearing these lets the next alarm broadcast start a fresh service.
		instance = null;
		isRunning = false;
		destroySensorObject();
		if (Build.VERSION.SDK_INT <= 23) {
			// Mirrors the API 23 and below registration in onCreate; on newer versions
			// BroadcastWake was never registered.
			unregisterReceiver(BroadcastWake);
			Wake.releaseCPU(ctx);
		}
		if(securityCheck!=null) {
			securityCheck.stop();
		}
	}
	
	private SecurityCheck securityCheck;
	
	public boolean isSecurityCheckRunning() {
		return securityCheck != null && securityCheck.isRunning();
	}
	
	protected void securityCheckStart() {
		if(ArcblueSPref.isMasterKeyGenerated(ctx)) {
			// Reuses the existing SecurityCheck, so repeated starts do not create a second one.
			if(securityCheck==null) {
				securityCheck = new SecurityCheck(aBlue, ctx);
			}
			securityCheck.start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private void setTapTapSensitivity() {
		setTapTapSensitivity(ArcblueSPref.getTapTapSensitivity(ctx));
	}
	
	private SensorManager sensorMgr;
	private Sensor _Sensor;
	/**
	 * Static, so these values are shared by every instance. The SPEED_THRESHOLD_* fields stay at 0
	 * until setThresholdValues runs with a sensor present.
	 */
	private static int RISE2_DELTA;
	private static int DROP_DELTA;
	private static float SPEED_THRESHOLD_RISE1;
	private static float SPEED_THRESHOLD_DROP1;
	private static float SPEED_THRESHOLD_RISE2;
	private static float SPEED_THRESHOLD_DROP2;

	private static final int TAP_STATE_RISE1 = 0;
	private static final int TAP_STATE_DROP1 = 1;
	private static final int TAP_STATE_RISE2 = 2;
	private static final int TAP_STATE_DROP2 = 3;
	
	private int SENSITIVITY_INDEX = TapParam.SEN_DEFAULT;
	
	private int tappingState = TAP_STATE_RISE1;
	/**
	 * Makes sure the second drop fires onTapTapDetected only once until runResetTapState clears
	 * it.
	 */
	private boolean tapLastStateOnce = false;

	/**
	 * The parameter shadows the field. This sets only the reset delays; for index 4, RISE2_DELTA =
	 * 300 and DROP_DELTA = 175. The speed thresholds follow later through setThresholdValues.
	 */
	private void setTapTapSensitivity(final int SENSITIVITY_INDEX) {
		RISE2_DELTA = (int)TapParam.getRISE_DELTA2(SENSITIVITY_INDEX);
		DROP_DELTA = (int)TapParam.getDROP_DELTA1(SENSITIVITY_INDEX);
		this.SENSITIVITY_INDEX = SENSITIVITY_INDEX;
	}

	private void enableTaptapFeature() {
		// Only disabling acts here. Enabling does not start the sensor; that happens on the next
		// reader found by the scan.
		onTaptapEnable(ArcblueSPref.isTapTapFeatureEnabled(ctx));
	}
	
	public static boolean isRunning() {
		return isRunning;
	}

	private ArcBlue initArcblue() {
		aBlue = ArcBlue.getInstance(ctx);
		// Listeners are attached whether or not scanning starts, so later callbacks still arrive.
		if (aBlue.isActivate()){
			aBlue.startScan();
		}
		aBlue.setOnBleCommListener(this);
		aBlue.setOnScanActionListener(this);
		if(Hardware.checkBluetoothPermission(ctx)){
			registerReceiver(btReceiver, new IntentFilter(
					BluetoothAdapter.ACTION_STATE_CHANGED));
		}
		return aBlue;
	}

	private void setScreenActionReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(BroadcastWake, filter);
	}

	private void initSensorObject() {
		// The null check stops repeated reader updates from registering the listener twice.
		// setThresholdValues runs after _Sensor is set, because it returns early while _Sensor is
		// null.
		if ((sensorMgr == null || _Sensor == null)
				&& ArcblueSPref.isTapTapFeatureEnabled(ctx)) {
			sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			_Sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMgr.registerListener(sensorEventListener, _Sensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			setThresholdValues();

		}
	}

	private void destroySensorObject() {
		if (sensorMgr != null) {
			sensorMgr.unregisterListener(sensorEventListener);
			sensorMgr.flush(sensorEventListener);
		}
		// Nulling both fields lets the next initSensorObject register again.
		sensorMgr = null;
		_Sensor = null;
	}

	/* static ensures only one detection for one tap */
	private static boolean IS_TAPTAP_DETECTED = false;

	/**
	 * Runs when the state machine completes a double tap. It requests a connection through
	 * ArcBlue, shows a toast for several result codes (6 and 50 share one message), and then
	 * either keeps the static guard set and drops the sensor, or clears the guard.
	 */
	private void onTapTapDetected() {
		if (IS_TAPTAP_DETECTED) {
			return;
		}
		
		IS_TAPTAP_DETECTED = true;
		final int result = aBlue.connectDeviceForTaptap();
		if (result == 6) {
			Toast.makeText(ctx,	ctx.getResources().getString(R.string.toast_taptap_NoSiteCode),
					Toast.LENGTH_SHORT).show();
			
		} else if (result == 7) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_NoDevice),
					Toast.LENGTH_SHORT).show();
		} else if (result == 18) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_CONN),
					Toast.LENGTH_SHORT).show();
		} else if (result == 12) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_BLE),
					Toast.LENGTH_SHORT).show();
		} else if (result == 10) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_COOL),
					Toast.LENGTH_SHORT).show();
		} else if (result == 50) {
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_taptap_NoSiteCode),
					Toast.LENGTH_SHORT).show();
		}
		if (result == 5) {
			destroySensorObject();
			// if reader connects, stop listening for tapping
		}else {
			// For every other result the guard is cleared, so the next double tap retries. After
			// result 5 it stays set until onBleCommDisconnected.
			IS_TAPTAP_DETECTED = false;
		}
		// Posted for every result, not only a successful one, 10 ms later on the main looper.
		new Handler(getMainLooper()).postDelayed(new Runnable (){
			@Override
			public void run() {
				Hardware.vibrateOnConnectIfEnabled(ctx);
			}}, 10);
	}
	
	private long lastSensorUpdate;
	private float[] lastLinearAcc = new float[3];
	/**
	 * Counts up to AM_SIZE and is reset to 0 on each state transition.
	 */
	private int mathMeanIndex = 0;
	/**
	 * Ring buffer of the last AM_SIZE motion values. It starts as zeros, so the first four means
	 * are diluted.
	 */
	private float[] acceleSet = new float[TapParam.AM_SIZE];
	private int acceleIndex = 0;
	private long tap1DroppedAt = 0;
	/**
	 * Low-pass gravity estimate. It starts at zero and converges over successive events.
	 */
	private float[] gravity = new float[3];
	

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			
			// no events within 1 ms
			final long currentTime = System.currentTimeMillis();
			if (currentTime - lastSensorUpdate < TapParam.SENSOR_RE_READ_TIME) {
				return;
			}
			// Only accepted events move the timestamp forward.
			lastSensorUpdate = currentTime;
			acceleSet[acceleIndex] = getMotionAcceleration(event, currentTime);

			// Wraps 0..4, so after slot 4 the next write goes to slot 0, overwriting the oldest
			// value.
			acceleIndex = (acceleIndex + 1) % TapParam.AM_SIZE;
			mathMeanIndex = mathMeanIndex < TapParam.AM_SIZE ? mathMeanIndex + 1 : mathMeanIndex;
			final float meanValue = Util.getArithmeticMean(acceleSet);

			// try to detect mini tap-tap
			switch (tappingState) {
			// At index 4 a full double tap needs these steps: mean above 2.43276120, then at or
			// below 0.97310450 within 175 ms, then above 1.6218408 between 75 and 300 ms after
			// that drop, then at or below 0.97310450 within 175 ms. Each transition restarts the
			// reset timer.
			case TAP_STATE_RISE1: {
				// 0 ready for first rise
				if (meanValue > SPEED_THRESHOLD_RISE1) {
					tappingState = TAP_STATE_DROP1; // go to state 1, a drop
													// possible next
					resetTapStateDropping();
					mathMeanIndex = 0;
				}
				break;
			}
			case TAP_STATE_DROP1: {
				// 1 ready for drop1
				if (meanValue <= SPEED_THRESHOLD_DROP1) {
					// tap twice within a specific time range
					tappingState = TAP_STATE_RISE2; // go to state 2, a rise
													// possible next
					resetTapStateRise2();
					tap1DroppedAt = currentTime;
					mathMeanIndex = 0;
				}
				break;
			}
			case TAP_STATE_RISE2: {
				// 2 ready for second rise, not too early after the first drop
				if (currentTime - tap1DroppedAt < TapParam.DELAY_BETWEEN_TAPS) {
					// Rises earlier than DELAY_BETWEEN_TAPS after the first drop are ignored, but
					// the RISE2_DELTA reset is still pending.
					break;
				} else if (meanValue > SPEED_THRESHOLD_RISE2) {
					tappingState = TAP_STATE_DROP2;
					resetTapStateDropping();
					mathMeanIndex = 0;
				}
				break;
			}
			case TAP_STATE_DROP2: {
					// 3 ready for second drop
					if (!tapLastStateOnce && meanValue <= SPEED_THRESHOLD_DROP2) {
						tapLastStateOnce = true;
						resetTapStateRise2();
						mathMeanIndex=0;
						onTapTapDetected();
					}
				break;
			}
			// Any unexpected state value falls back to waiting for the first rise.
			default:
				tappingState = TAP_STATE_RISE1;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Thresholds are also applied when the sensor registers and when the sensitivity changes.
			setThresholdValues();
		}
	};
	/**
	 * Seeded with -99 before any motion value is recorded.
	 */
	private float lastAccele = -99.0f;
	private Handler handleIsDeviceMoving = new Handler();
	/**
	 * Fires only if no newer motion rescheduled it within isMovingTimeout, and samples the current
	 * buffer mean as the new reference.
	 */
	private Runnable runIsDeviceMoving = new Runnable() {

		@Override
		public void run() {
			isDeviceMoving = false;
			lastAccele = Util.getArithmeticMean(acceleSet);
		}
	};
    
	/**
	 * When Util.equalWithTolerance accepts the pair, this stores the value, marks the device
	 * moving and restarts the 60-second clear timer.
	 */
	private void isMotionOccured(final float value) {
		if (Util.equalWithTolerance(lastAccele, value, 120.0f, 95.0f)) {
			lastAccele = value;
			isDeviceMoving = true;
			try {
				handleIsDeviceMoving.removeCallbacks(runIsDeviceMoving);
			} catch (Exception ex) {
			}
			handleIsDeviceMoving.postDelayed(runIsDeviceMoving, isMovingTimeout);
		}
	}

	/**
	 * @return boolean
	 */
	public boolean isDeviceMoving(){
		return isDeviceMoving;
	}
	
	private Handler handleResetTapState = new Handler();
	private Runnable runResetTapState = new Runnable() {

		@Override
		public void run() {
			tappingState = TAP_STATE_RISE1;
			tapLastStateOnce = false;
		}
	};

	/**
	 * Removing before posting keeps at most one reset pending, so each transition restarts the
	 * countdown instead of stacking timers.
	 */
	private void resetTapStateDropping() {
		handleResetTapState.removeCallbacks(runResetTapState);
		handleResetTapState.postDelayed(runResetTapState, DROP_DELTA);
	}

	private void resetTapStateRise2() {
		handleResetTapState.removeCallbacks(runResetTapState);
		handleResetTapState.postDelayed(runResetTapState, RISE2_DELTA);
	}

	/**
	 * Returns the mean absolute change of gravity-removed acceleration since the previous event.
	 * Example: previous linear (0,0,0) and current (0.3,-0.6,0.9) give (0.3+0.6+0.9)/3 = 0.6. On
	 * the first event gravity is 0.2·v, so the linear value is 0.8·v.
	 */
	private float getMotionAcceleration(final SensorEvent event, final long realTime) {
		final float alpha = 0.8f;

		// Isolate the force of gravity with the low-pass filter.
		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		// Remove the gravity contribution with the high-pass filter.
		final float[] linear_acceleration = new float[3];
		linear_acceleration[0] = event.values[0]
				- gravity[0];
		linear_acceleration[1] = event.values[1]
				- gravity[1];
		linear_acceleration[2] = event.values[2]
				- gravity[2];

		final float acc = (Math.abs(lastLinearAcc[0] - linear_acceleration[0])
				+ Math.abs(lastLinearAcc[1] - linear_acceleration[1])
				+ Math.abs(lastLinearAcc[2] - linear_acceleration[2]))
				/ 3f;
		// A new array is allocated each call, so keeping the reference does not alias the next
		// result.
		lastLinearAcc = linear_acceleration;
		return acc;
	}

	private void setThresholdValues() {
		// Without a registered sensor the thresholds keep their previous values, or 0. A
		// sensitivity change then takes effect in initSensorObject.
		if (_Sensor == null)
			return;
		SPEED_THRESHOLD_RISE1 = TapParam.getRISE1(SENSITIVITY_INDEX);
		SPEED_THRESHOLD_DROP1 = TapParam.getDROP1(SENSITIVITY_INDEX);
		SPEED_THRESHOLD_RISE2 = TapParam.getRISE2(SENSITIVITY_INDEX);
		SPEED_THRESHOLD_DROP2 = TapParam.getDROP2(SENSITIVITY_INDEX);
		
	}

	/**
	 * Stops tap listening 30 s after the last reader sighting, unless ArcBlue reports a
	 * connection.
	 */
	private Runnable runPowerSavingMode = new Runnable() {

		@Override
		public void run() {
			if (aBlue != null && aBlue.isConnected()) {
				return;
			}
			destroySensorObject();
		}
	};

	private Handler handPowerSavingMode;

	/**
	 * Each reader update pushes the 30-second deadline back. The Handler is created on first use.
	 */
	private void resetPowerSavingMode() {
		if (handPowerSavingMode == null) {
			handPowerSavingMode = new Handler();
		}
		try {
			handPowerSavingMode.removeCallbacks(runPowerSavingMode);
		} catch (Exception ex) {
		}
		handPowerSavingMode.postDelayed(runPowerSavingMode, 30 * 1000);
	}

	private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				// Only fully off and fully on trigger action; the turning-on and turning-off
				// states are ignored. The singleton is fetched again each time.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					aBlue = ArcBlue.getInstance(ctx);
					aBlue.stopScan();
				} else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
					aBlue = ArcBlue.getInstance(ctx);
					aBlue.startScan();
				}
			}
		}
	};

	private ArcBlue aBlue;

	@Override
	public void onUpdateDeviceFound(final ArcBlueDevice device) {
		// Only readers arm the sensor and the power-saving timer.
		if (!device.isReader())
			return;
		resetPowerSavingMode();
		initSensorObject();
	}
	
	@Override
	public void onNewDeviceFound(ArcBlueDevice device) {
	}
	
	@Override
	public void onDeviceConnect(ArcBlueDevice device) {
	}

	@Override
	public void onDeviceDisconnect(ArcBlueDevice device) {
	}

	@Override
	public void onBleCommDisconnected(boolean error) {
		// Clears the guard left set after result 5, so detection can fire again once the sensor is
		// re-armed.
		IS_TAPTAP_DETECTED = false;
	}

	@Override
	public void onBleCommStart(byte ver) {
	}

	@Override
	public void onBleCommEnd(int AR) {
	}

	@Override
	public void onBleCommDataIn(byte CLA, byte[] data) {
	}

	@Override
	public void onBleCommDataOut(byte CLA, byte[] data, int len) {
	}

	@Override
	public void onBleCommConnect() {
	}
	
	@Override
	public void onBleCommOpCode(byte opCode, byte val) {
	}

	@Override
	public void onBleCommAutoRestart(FrameController frameCtrl) {
	}

	@Override
	public void onOPcodeRead(ArcBlueDevice dev, byte data) {
	}
	@Override
	public void onTaptapEnable(boolean enable) {
		if (!enable) {
			destroySensorObject();
		}
	}

	@Override
	public void onTaptapSensitivity(int value) {
		// Updates the delays first, then the speed thresholds, which change only if a sensor is
		// registered.
		setTapTapSensitivity(value);
		setThresholdValues();
	}
	@Override
	public void onStatusUpdate(int status) {
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable; it is used only through starts.
		return null;
	}
}
