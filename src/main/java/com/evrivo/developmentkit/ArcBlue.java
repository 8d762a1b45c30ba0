package com.evrivo.developmentkit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * This is the main public interface to use BlueStar Development Kit library.<br>
 * <br>
 * The activate() method MUST be called to activate the library. <br>
 * <br>
 * Getting the instance starts a background service to scan Taptap contacts.
 * We suggest calling {@link #getInstance(Context)} in the onCreate() method of
 * the MAIN ACTIVITY so that the service will start automatically after the user taps on the app icon in the home screen.
 */
public final class ArcBlue implements OnMasterKeyGen, OnIntrusionDetected, OnRevoke {
	
	/**
	 * Minimum Android SDK requirement for the API to support foreground service
	 */
	public static final int FOREGROUND_SERVICE_API = 26;
	
	/**
	 * Defines the Byte pin for BlueStar contact's first button
	 * Use it in
	 * {@link #connectDeviceForRemote(Vcard, byte)}
	 */
	public static final byte BUTTON_1_ADR = 0x00;
	
	/**
	 * Defines the Byte pin for BlueStar contact's second button
	 * Use it in
	 * {@link #connectDeviceForRemote(Vcard, byte)}
	 */
	public static final byte BUTTON_2_ADR = 0x01;
	
	/**
	 * MODE_REMOTE pairs mobile with BLE device<br>
	 * This mode should be used in the following methods:<br><br>
	 * {@link #authenticate(List, int)}<br>
	 * {@link #startScan()}
	 */
	public static final int MODE_REMOTE = 1;
	
	/**
	 * MODE_CARD simulates the Mobile device as an RFID card that is going to read an RFID Reader<br>
	 * Use this mode in the following methods:<br><br>
	 * {@link #authenticate(List, int)}<br>
	 * {@link #startScan()}
	 */
	public static final int MODE_CARD = 2;
	
	/**
	 * MODE_SLIDE utilize mobile's sensors to predict user's intent of doing a slide actions
	 */
	public static final int MODE_SLIDE = 3;
	
	/**
	 * MODE_HANDS_FREE allows users to use the MODE_SLIDE or MODE_CARD without needing to unlock their mobile phones 
	 * and launching the app.
	 */
	public static final int MODE_HANDS_FREE = 4;
	
	/**
	 * MODE_TAPTAP allows users to simply tap their mobile to the RF card reader to open the reader<br>
	 * To configure the feature, please use
	 * {@link #setTaptapSensitivityLevel(int)},
	 * {@link #turnTaptapOn()},
	 * {@link #turnTaptapOff()}, and
	 * {@link #isTaptapEnabled()}
	 */
	public static final int MODE_TAPTAP = 5;
	
	/**
	 * The static variable for ArcBlue singleton class <br>
	 */
	static volatile ArcBlue instance;
	
	/**
	 * Starts true for each process and is changed only through setIsReadyForNfcComm().
	 */
	private static boolean isReadyForNfcComm = true;

	/**
	 * Tracks whether the Activities that use ArcBlue are in the foreground.
	 */
	private static boolean isAppInForeground = false;	
	
	/**
	 * Read across threads, hence volatile. Here it is only cleared, on a complete revoke.
	 */
	public static volatile boolean isRevokeHappening = false;
	
	private DB _db;
	protected Context ctx;

	/**
	 * The library uses latch to wait until keystore, master keys generation are done.
	 */
	private volatile CountDownLatch latch;

	/**
	 * Shared by scheduling and lookup; both must use the same value.
	 */
	private static  int REVOKE_JOB_ID = 11;

	/**
	 * Running sum of the IDs reported by the generation threads. Master keys count as generated at
	 * exactly 110.
	 */
	private volatile int threadIdSum = 0;
	
	/**
	 * These field initialisers run before the constructor body, and each one builds its string
	 * from Util's alphabet array.
	 */
	private String HTTPS =  gethttps();
	private String ACCESS_TOKEN = getAccessToken();
	private String SITE_NAME = getsiteName();
	private String CONF_NAME = getConfname();
	private String EMAIL_ID = getEmail();

	BLEscanner bScan;
	
	/**
	 * Holding the application context keeps the singleton from retaining an Activity. The latch
	 * must exist before generateMasterKey() can await it. Settings are initialised before the
	 * access token is read or written.
	 */
	private ArcBlue(Context context) {
		this.ctx = context.getApplicationContext();
		latch = new CountDownLatch(1);
		ArcblueSPref.initSettings(ctx);
		this.generateAccessToken(ctx);
		bScan = BLEscanner.getInstance(ctx, this);
		this.setOnIntrusionDetectedListener(this);
		this.setOnRevokeListener(this);
	}
		
	/**
	 * Get the ArcBlue library instance.<br>
	 * The instance is created on the first call. The Taptap service and the revoke job
	 * are started if they are not running yet.
	 *  
	 * @param context It is an application context. It is recommended to pass ActivityReference as well as Context here.
	 * @return An instance of ArcBlue object
	 */
	public static ArcBlue getInstance(Context context) {
		if (instance == null) {
			instance = new ArcBlue(context);
		}
		
		//Start Taptap service, which is used as a background thread for Taptap communication
		if(!TaptapService.isRunning()) {			//If service is not running for the first time
			// From API 26 the service is started with startForegroundService(), which requires it
			// to call startForeground() shortly after starting. Below that it is started only
			// while Bluetooth is on.
			if (Build.VERSION.SDK_INT >= FOREGROUND_SERVICE_API) {
				context.startForegroundService(new Intent(context, TaptapService.class));
			}
			else {
				//Service should not start when Bluetooth is off
				if(Hardware.isBluetoothOn())
					context.startService(new Intent(context, TaptapService.class));
			}
			
		}
		
		//Start scheduler if it's not running
		if(!isJobServiceOn(context)) {
			// The job is scheduled only when no pending job carries REVOKE_JOB_ID, so repeated
			// getInstance() calls don't reschedule it.
			JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			ComponentName jobService = new ComponentName(context, RevokeJobService.class);
			// 900000 ms is 15 minutes, the platform's minimum period for a periodic job.
			JobInfo jobInfo = new JobInfo.Builder(REVOKE_JOB_ID, jobService)
					.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
					.setPeriodic(900000)		//15 mins = 900,000 ms
					.setRequiresDeviceIdle(false)
					.build();
			
			jobScheduler.schedule(jobInfo);
		}
		
		return instance;
	}
	
	/**
	 * Check the singleton instance.<br>
	 * The method is for internal use only. Do NOT use it.
	 * @return ArcBlue instance.
	 */
	static ArcBlue getInstance() {
		return instance;
	}

	/**
	 * Set whether the Activities that use ArcBlue are in the foreground.
	 * @param b Set true if Activities, that used ArcBlue instance, are on foreground. Otherwise, pass false 
	 */
	public static void setIsAppInForeground(boolean b) {
		isAppInForeground = b;
	}

	/**
	 * Looks the revoke job up among this app's pending jobs by the same ID used when scheduling
	 * it.
	 */
	private static boolean isJobServiceOn(Context ctx) {
		JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		for(JobInfo jobInfo: scheduler.getAllPendingJobs()) {
			if(jobInfo.getId() == REVOKE_JOB_ID)
				return true;
		}
		return false;
	}
	
	static boolean isReadyForNfcComm() {
		return isReadyForNfcComm;
	}
	
	static void setIsReadyForNfcComm(boolean b) {
		isReadyForNfcComm = b;
	}
	/**
	 * Distort the master keys once they have been generated.<br>
	 * The keys of Threads 1 and 4 (preferences) and Threads 2 and 3 (files) are overwritten
	 * with garbage bytes, which renders them useless.
	 * @param ctx the context used to reach the preferences and files
	 */
	static void distortMasterKey(final Context ctx) {
		
		// Only generated keys are overwritten. Threads 1 to 3 get the same garbage string, stored
		// as text in the preference and converted from hex for the files. Thread 4 gets its own
		// getGarbageBytes() call.
		if(ArcblueSPref.isMasterKeyGenerated(ctx)) {
			//Thread ONE
			String prefGroup = LibParam.conMasterThread1File();
			String prefKey = LibParam.conMasterThread1Key();
			
			SharedPreferences prefs = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			String garbage = getGarbageBytes();
			editor.putString(prefKey, garbage);
			editor.apply();
			
			//Thread TWO
			String fileName = LibParam.conMasterThread2Key();
			File file = new File(ctx.getFilesDir(), fileName);
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates the existing file, so the old key bytes are fully
				// replaced by the garbage bytes.
				fos = new FileOutputStream(new File(file.getPath()));
				
				byte[] bytes = Util.hexStringToByteArray(garbage);
				fos.write(bytes, 0, bytes.length);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			
			//Thread THREE
			fileName = LibParam.conMasterThread3Key();
			file = new File(ctx.getFilesDir(), fileName);
			fos = null;
			try {
				fos = new FileOutputStream(new File(file.getPath()));
				
				byte[] bytes = Util.hexStringToByteArray(garbage);
				fos.write(bytes, 0, bytes.length);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			
			//Thread FOUR
			prefGroup = LibParam.conMasterThread4File();
			prefKey = LibParam.conMasterThread4Key();
			
			prefs = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
			editor = prefs.edit();

			editor.putString(prefKey, getGarbageBytes());
			editor.apply();
			
		}
	}

	/**
	 * Library activation
	 */
	public void activate() {
		//Check android version first
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			// Order matters: the keystore key must exist before master keys are generated. The
			// app-update re-encryption needs generated keys. createCSNvCard() needs getDB(), which
			// returns null until the master-key flag is set.
			this.initKeyStore(ctx, false);
			this.generateMasterKey(ctx);
			this.initKeyStoreForAppUpdate(ctx);
			this.createCSNvCard();
			this.setRecUserPresent();
			ArcblueSPref.activate(ctx, true);
	
			// Scanning starts only if it is not already running, so calling activate() again
			// doesn't start a second scan.
			if(!bScan.isScanning())
				bScan.startScan();
			
			// The alarm registration is done only where the service is not started as a foreground
			// service.
			if(Build.VERSION.SDK_INT < FOREGROUND_SERVICE_API) {
				TaptapServiceAlarmManager tam = new TaptapServiceAlarmManager(ctx);
				tam.register();
			}
			
		}
	}
	
	/**
	 * Start authentication process.<br>
	 * Please note that
	 * {@link #activate()} SHOULD be called before this.
	 * 
	 * @param vCardList The list of vCard that will be used for authentication
	 * @param mode The communication mode<br>
	 * The valid inputs are {@link #MODE_REMOTE}, {@link #MODE_CARD}, {@link #MODE_SLIDE}, {@link #MODE_TAPTAP} and {@link #MODE_HANDS_FREE}
	 */
	public void authenticate(List<Vcard> vCardList, int mode) {
		bScan.authenticate(vCardList, mode);
	}

	/**
	 * Get the list from Vcards that is stored in UI.
	 * @return VcardListFromUI, or null until activation has generated the master keys
	 */
	public List<Vcard> getVcardList() {
		DB db = getDB();
		return db == null ? null : db.getVcardListFromUI();
	}
	
	/**
	 * Get the sensitivity level of Taptap gesture that is current set
	 * 
	 * @return int as sensitivity level is returned
	 */
	public int getTaptapSensitivityLevel() {
		return ArcblueSPref.getTapTapSensitivity(ctx);
	}
	
	/**
	 * Set the sensitivity level of Taptap gesture<br>
	 * Please refer to the details at
	 * {@link #getTaptapSensitivityLevel()}
	 * @param sensitivity The sensitivity level to set based on the predefined IDs
	 */
	public void setTaptapSensitivityLevel(int sensitivity) {
		ArcblueSPref.setTapTapSensitivity(ctx, sensitivity);
	}
	
	/**
	 * After running this method, the BlueStar library checks for Tap-tap gesture and 
	 * activate the feature.
	 */
	public void turnTaptapOn() {
		ArcblueSPref.enableTapTapFeature(ctx, true);
	}
	
	/**
	 * This method deactivates the TapTap gesture features
	 * After running this method, the BlueStar library stop checking the Taptap gesture
	 */
	public void turnTaptapOff() {
		ArcblueSPref.enableTapTapFeature(ctx, false);
	}
	
	/**
	 * Getter to check if TapTap gesture feature is set to enabled or not
	 * @return true if tap-tap is already on. Otherwise, it is false.
	 */
	public boolean isTaptapEnabled() {
		return ArcblueSPref.isTapTapFeatureEnabled(ctx);
	}
	
	/**
	 * This method enables the NFC feature.
	 */
	public void turnNfcFeatureOn() {
		ArcblueSPref.enableNfcFeature(ctx, true);
	}
	
	public void turnNfcFeatureOff() {
		ArcblueSPref.enableNfcFeature(ctx, false);
	}
	
	public boolean isNfcEnabled() {
		return ArcblueSPref.isNfcFeatureEnabled(ctx);
	}
	
	/**
	 * Set the card thresholds used by the library
	 * 
	 * @param thresholds Thresholds data structure containing all thresholds
	 * @return true if the input is not null and the thresholds are set successfully. Otherwise, return false.
	 */
	public boolean setThresholds(Thresholds thresholds) {
		if(thresholds != null) {
			ArcblueSPref.updateCardThresholds(ctx, Util.parseFromContactThresholds(thresholds));
			ArcblueSPref.setCardThresholdsSet(ctx, true);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Get the thresholds set in the ArcBlue library
	 * @return the card thresholds currently stored
	 */
	public Thresholds getThresholds() {
		// Until thresholds are set, none are stored, and every value is 0.
		String stored = ArcblueSPref.getCardThresholds(ctx);
		return stored == null ? new Thresholds() : Util.parseToContactThresholds(stored);
	}
	
	/**
	 * Start the BLE scan by BlueStar library.
	 */
	public void startScan() {
		bScan.startScan();
	}
	
	/**
	 * Stop the scanning
	 */
	public void stopScan() {
		bScan.stopScan();
	}

	/**
	 * Download the Vcard of the given UUID from the given server
	 * @param userUUID The UUID of the Vcard to download
	 * @param domainName The server's host, with its port if any
	 */
	public void downloadVcard(String userUUID, String domainName) {
		OnlineCommunicator onlineComm = new OnlineCommunicator(ctx, userUUID, domainName);
		onlineComm.startProcess();
	}

	/**
	 * Get UUID other vcard data dynamically
	 * @param urlMode the url part appended after the scheme
	 * @param phoneNum
	 * @param siteName
	 * @param confName
	 * @param emailId
	 */
	public void getVCardUUID(String urlMode, String phoneNum, String siteName, String confName, String emailId) {
		// Only the four parameter values are URL-encoded; urlMode is used as given.
		phoneNum = Util.encodeUrl(phoneNum);
		siteName = Util.encodeUrl(siteName);
		confName = Util.encodeUrl(confName);
		emailId = Util.encodeUrl(emailId);

		// If any input is null after encoding, code 17 is reported with null data and no request
		// is sent.
		if(urlMode == null || phoneNum == null || siteName == null || confName == null 
				|| emailId == null) {
			OnVcardOnlineEventSubject.onUUIDRecieved(ctx,null,null, OnlineStatusCode.ERR_INVALID_QUERY_PARAMETERS);
			return;
		}
		// Parameter order is phone number, configuration name, site name, then email, each value
		// prefixed by its decoded name string and separated by "&".
		String urlToHitVCard = HTTPS + urlMode +
				        ACCESS_TOKEN + phoneNum + "&" + CONF_NAME + confName + "&" + SITE_NAME + siteName + "&" + EMAIL_ID + emailId;
		URLHitter urlHitter = new URLHitter(ctx);
		urlHitter.execute(new String[]{urlToHitVCard});
	}

	/**
	 * Generated once per install and kept in preferences. The token is 8 random characters
	 * followed by the hex form of the current time in milliseconds.
	 */
	private void generateAccessToken(Context ctx) {
		if(!ArcblueSPref.isAccessTokenGenerated(ctx)) {
			StringBuilder builder = new StringBuilder();
			byte[] time = Util.longToBytesArray(System.currentTimeMillis());				//Add time as bytes
			String inputStr = Util.randomString(8);				//Add String
			builder.append(inputStr);
			String timeToString = Util.byteArrayToHexString(time, false); //Add time stamp to the string
			builder.append(timeToString);
			ArcblueSPref.setAccessToken(ctx, builder.toString());
			ArcblueSPref.setAccessTokenGenerated(ctx);
		}
	}
	
	/**
	 * Generate Master keys in the very first run of this method.<br>
	 * The method waits until all generation threads have reported completion through
	 * {@link #onGenThreadCompleted(int)}, then starts the security check of the Taptap service.
	 */
	private void generateMasterKey(Context ctx) {	
		// Runs only while the master-key flag is unset. The flag is set in onGenThreadCompleted(),
		// not here.
		if(!ArcblueSPref.isMasterKeyGenerated(ctx)) {
			Crypto.masterGenerator(this, ctx);
			
			try {
				// Blocks the caller of activate() until onGenThreadCompleted() reaches the total
				// of 110. The latch is cleared afterwards because the flag set at that point makes
				// later runs skip this block.
				this.latch.await();				//Wait until master key generation is completed
				this.latch = null;
				TaptapService ts = TaptapService.getInstance();
				if(ts != null)
					ts.securityCheckStart();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	private void initKeyStore(Context ctx, boolean isOnlyAppUpdate) {
		// The AES key is generated only before the master keys exist, or when a renewal is forced
		// for the app-update path.
		if(!ArcblueSPref.isMasterKeyGenerated(ctx) || isOnlyAppUpdate)
			ArcBlueKeyStore.generateAesKey();
	}

	/**
	 * Returns null until the master keys are generated, so callers must handle null. The DB
	 * instance is created lazily and then reused.
	 */
	DB getDB() {
		if(!ArcblueSPref.isMasterKeyGenerated(ctx))
			return null;
		else {
		
			if(this._db == null) {
				this._db = DB.getInstance(this.ctx);
			}
			return this._db;
		}
	}
	
	private boolean createCSNvCard() {
		DB db = getDB();
		if(db == null) {
			return false;
		}
		else {
			return db.createCSNvCard(ctx);
		}
	}
	
	boolean isActivate() {
		return ArcblueSPref.isActivate(ctx);
	}
	
	boolean isConnected() {
		return bScan.isConnected();
	}
	
	boolean isGoingToConnect() {
		return bScan.isGoingToConnect();
	}
	
	void stopTaptapService() {
		TaptapService.stopSelfService();
	}
	
	int connectDeviceForTaptap() {
		return bScan.connectDeviceForTaptap();
	}
	
	/**
	 * The receiver is registered on the application context. Screen-off marks the device locked
	 * and user-present unlocks it. Screen-on is registered but changes nothing in onReceive().
	 */
	private void setRecUserPresent() { 
		if(ctx == null) 
			return; 
	
		IntentFilter filterUserPresent = new IntentFilter(); 
		filterUserPresent.addAction(Intent.ACTION_USER_PRESENT); 
		filterUserPresent.addAction(Intent.ACTION_SCREEN_ON); 
		filterUserPresent.addAction(Intent.ACTION_SCREEN_OFF); 
		ctx.registerReceiver(bRecUserPresent, filterUserPresent); 
	}
	
	private void resetRecUserPresent() {
		if(ctx == null)
			return;
		
		ctx.unregisterReceiver(bRecUserPresent);
	}

	/**
	 * OnMasterKeyGen interface.<br>
	 * This method is used to track when all the threads are completed with each step to generate master keys,<br>
	 * 
	 * It adds up the threadIDs. This method is used in {@link #generateMasterKey(Context)} method
	 * @param threadID The identifier of the thread that finished generating its key
	 */
	@Override
	public synchronized void onGenThreadCompleted(int threadID) {
		// Adds each reported ID to a running total. Only the call that reports 11 starts
		// MasterGenThread3, and its static fields are set before the thread starts so it sees them
		// from the first line it runs.
		threadIdSum += threadID;
		if(threadID == 11) {
			MasterGenThread3 mt3 = new MasterGenThread3();
			MasterGenThread3.ctx = this.ctx;
			MasterGenThread3.inter = this;
			Thread mThread3 = new Thread(mt3);
			mThread3.start();
		}
		
		// The latch is released only when the total is exactly 110, so the IDs reported by all
		// generation threads must add up to that value. Both key flags are set before countDown()
		// so the waiting thread already sees them as generated.
		if(threadIdSum == 110) {
			ArcblueSPref.setMasterKeyGenerated(ctx);
			ArcblueSPref.setSuperMasterKeyGenerated(ctx);
			this.latch.countDown();
		}
	}
	
	/**
	 * Re-encrypts the existing master keys of all four threads with a renewed
	 * keystore AES key, if the super master keys were not generated yet.
	 * 
	 * {@link ArcBlueKeyStore#generateAesKey()}
	 * {@link ArcBlueKeyStore#encryptWithAes(byte[])}
	 * 
	 * @param ctx the application context
	 */
	private void initKeyStoreForAppUpdate(Context ctx) {
		// Runs once, only for installs whose master keys exist but whose super master key flag is
		// not yet set. A fresh generation sets both flags together, so it never comes here.
		if(!ArcblueSPref.isSuperMasterKeyGenerated(ctx) && ArcblueSPref.isMasterKeyGenerated(ctx)) {
			//For Thread ONE, it is on the preference file
			this.initKeyStore(ctx, true);		//Need to renew AES Key
			String prefGroup = LibParam.conMasterThread1File();
			String prefKey = LibParam.conMasterThread1Key();
			
			SharedPreferences prefs = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
			String encryptedStr = prefs.getString(prefKey, null);
			byte[] encryptedKey = Util.hexStringToByteArray(encryptedStr);
			
			//Now do re-generation
			byte[] masterKeyThread1 = Util.subArray(encryptedKey, 0, 32);
			String aes = ArcBlueKeyStore.encryptWithAes(masterKeyThread1);
			
			//Edit preference
			SharedPreferences.Editor editor = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE).edit();
			editor.putString(prefKey, aes);
			editor.apply();
			
			////////////////////////////////////
			//For Thread TWO, it is on the file
			////////////////////////////////////
			String fileName = LibParam.conMasterThread2Key();
			
			byte[] keyInBytes = new byte[32];
			FileInputStream fis = null;
			try {
				
				fis = new FileInputStream(ctx.getFilesDir().getPath()+"/"+fileName);

				// Reads at most 32 bytes into the preallocated buffer. If the file can't be
				// opened, the buffer is encrypted as it stands.
				fis.read(keyInBytes, 0, 32);
			}
			catch (IOException e) {
			}
			finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			
			String key_ = ArcBlueKeyStore.encryptWithAes(keyInBytes);
			File file = new File(ctx.getFilesDir(), fileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(file.getPath()));
				
				byte[] bytes = Util.hexStringToByteArray(key_);
				fos.write(bytes, 0, bytes.length);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			
			/////////
			//Thread THREE
			/////////
			fileName = LibParam.conMasterThread3Key();
			// The buffer is 16 bytes and is replaced by a 32-byte one only once the file opens. If
			// opening fails, a 16-byte buffer is encrypted.
			byte[] k_ = new byte[16];
			fis = null;
			try {
				fis = new FileInputStream(ctx.getFilesDir().getPath()+"/"+fileName);
				k_ = new byte[32];
				fis.read(k_, 0, 32);
			}
			catch (IOException e) {
			}
			finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
			
			key_ = ArcBlueKeyStore.encryptWithAes(k_);
			
			file = new File(ctx.getFilesDir(), fileName);
			fos = null;
			try {
				fos = new FileOutputStream(new File(file.getPath()));
				
				byte[] bytes = Util.hexStringToByteArray(key_);
				fos.write(bytes, 0, bytes.length);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
			finally {
				if(fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			
			 /////////
			 //Thread FOUR
			 /////////
			 
			 prefGroup = LibParam.conMasterThread4File();
			 prefKey = LibParam.conMasterThread4Key();
			 
			 prefs = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE);
			 encryptedStr = prefs.getString(prefKey, null);
			 encryptedKey = Util.hexStringToByteArray(encryptedStr);
			 
			 masterKeyThread1 = Util.subArray(encryptedKey, 0, 32);
			 aes = ArcBlueKeyStore.encryptWithAes(masterKeyThread1);
			 
			 //Edit preference
			 editor = ctx.getSharedPreferences(prefGroup, Context.MODE_PRIVATE).edit();
			 editor.putString(prefKey, aes);
			 editor.apply();
			 
			 // Set last, so the whole re-encryption runs again on the next activate() if anything
			 // before this line throws.
			 ArcblueSPref.setSuperMasterKeyGenerated(ctx);
		}
	}

	private void setOnIntrusionDetectedListener(OnIntrusionDetected listener) {
		OnIntrusionDetectedSubject.setOnIntrusionDetectedListener(listener);
	}
	
	void setOnRevokeListener(OnRevoke listener) {
		OnRevokeSubject.setOnRevokeListener(listener);
	}
	
	void removeOnRevokeListener(OnRevoke listener) {
		OnRevokeSubject.removeOnRevokeListener(listener);
	}
	
	void setOnBleCommListener(OnBleComm comm) {
		OnBleCommSubject.setOnBleCommListener(comm);
	}
	
	void removeOnBleCommListener(OnBleComm comm) {
		OnBleCommSubject.removeBleCommListener(comm);
	}
	
	void setOnScanActionListener(OnScanAction listener) {
		OnScanActionSubject.setOnScanActionListener(listener);
	}
	
	void removeOnScanActionListener(OnScanAction listener) {
		OnScanActionSubject.removeOnScanActionListener(listener);
	}
	
	/**
	 * It sets Vcard downloaded listener. In order to obtain vcard information after initiating download action, this listener should be called
	 * @param listener 
	 */
	public void setOnVcardDownloadedListener( OnVcardOnlineEvent listener) {
		OnVcardOnlineEventSubject.setOnVcardDownloadedListener(listener);
	}
	
	/**
	 * Remove VcardDownloadedListener to ensure memory leaks can be prevented
	 * @param listener
	 */
	public void removeOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
		OnVcardOnlineEventSubject.removeOnVcardDownloadedListener(listener);
	}

	/**
	 * Set the listener for AuthenticationEvent
	 * @param listener the object that implements OnAuthenticationEvent interface
	 */
	public void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
		OnAuthenticationEventSubject.setOnAuthenticationEventListener(listener);
	}
	
	private void removeOnAuthenticationEventListener(OnAuthenticationEvent listener) {
		OnAuthenticationEventSubject.removeOnAuthenticationEventListener(listener);
	}

	public int connectDeviceForRemote(Vcard authenticatedVcard, byte remoteCommand) {
		int result = bScan.connectDeviceForRemote(authenticatedVcard, remoteCommand);
		
		// Codes 10, 7, 18 and 12 each show their own message. 6, 50 and 99 fall through to the
		// no-site-code message. Any other code shows nothing, and the result is returned
		// unchanged.
		switch (result) {
		case ArcBlueStatusCode.BLE_COMM_COOLING:
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_COOL), Toast.LENGTH_SHORT).show();
			break;
			
		case ArcBlueStatusCode.NO_DEVICE_EVER_FOUND:
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_NoDevice), Toast.LENGTH_SHORT).show();
			break;
			
		case ArcBlueStatusCode.ALREADY_CONNECTED:
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_CONN), Toast.LENGTH_SHORT).show();
			break;
			
		case ArcBlueStatusCode.NOT_SCANNING:
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_BLE), Toast.LENGTH_SHORT).show();
			break;
			
		case ArcBlueStatusCode.NO_ACTIVE_DEVICE:
			
		case ArcBlueStatusCode.SITECODE_NOT_EXIST:
			
		case 99:
			Toast.makeText(ctx, ctx.getResources().getString(R.string.toast_remote_NoSiteCode), Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
		
		return result;
	}

	@Override
	public void onPartRevokeEnded() {
		//Do nothing
	}

	@Override
	public void onCompleteRevokeEnded() {
		// Only a complete revoke clears the flag; a partial one leaves it as it is.
		isRevokeHappening = false;
	}

	@Override
	public void onTamperAndIntrusionDetected(int cause) {
		// Only a debugger detection overwrites the master keys first. Every other cause still
		// stops the service and ends the process.
		if(cause == ArcBlueStatusCode.DEBUGGER_DETECTED) {
			ArcBlue.distortMasterKey(ctx);
		}
		this.stopTaptapService();
		// Posting with a 1 ms delay lets the current callback return before the process is killed.
		this.emergencyExitHand.postDelayed(this.emergencyExitRun, 1);
		
	}
	
	/**
	 * Handler() binds to the Looper of the thread that constructs ArcBlue and throws on a thread
	 * without one. The first getInstance() call must therefore come from a Looper thread such as
	 * the main thread.
	 */
	private Handler emergencyExitHand = new Handler();
	private Runnable emergencyExitRun = new Runnable() {
		@Override
		public void run() {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	private BroadcastReceiver bRecUserPresent = new BroadcastReceiver() { 
	
		@Override 
		public void onReceive(Context context, Intent intent) { 
			if(intent.getAction() != null) {
				if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
					ArcblueSPref.setLocked(ctx, true);
				} 
				else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) { 
					ArcblueSPref.setLocked(ctx, false);
				} 
			}
		} 
	}; 
	/**
	 * Each character is taken from the alphabet array at a computed index. Every index must fall
	 * inside that array, and the loop bound must equal the number of entries filled.
	 */
	private static String gethttps(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(60)*8 + 1;  arc[1] = Util.getValueForColor(24)*11 + 1;
		arc[2] = Util.getValueForColor(24)*11 + 1;
		arc[3] = Util.getValueForColor(14)*10 + 1;
		arc[4] = Util.getValueForColor(102)*11;
		arc[5] = Util.getValueForColor(20)*17 + 3;
		arc[6] = Util.getValueForColor(31)*18 + 4;
		arc[7] = Util.getValueForColor(31)*18 + 4;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		for(int i = 0; i < 8; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}
	private static String getsiteName(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(102)*11;  arc[1] = Util.getValueForColor(94)*8 + 2;
		arc[2] = Util.getValueForColor(24)*11 + 1;
		arc[3] = Util.getValueForColor(140)*7 + 2;
		arc[4] = Util.getValueForColor(50)*3 + 1;  arc[5] = Util.getValueForColor(99)*6 + 2;
		arc[6] = Util.getValueForColor(24)*10 - 2;
		arc[7] = Util.getValueForColor(140)*7 + 2;
		arc[8] = Util.getValueForColor(54)*18 + 2;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		for(int i = 0; i < 9; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}
	private static String getConfname(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(100)*7;  arc[1] = Util.getValueForColor(42)*10;
		arc[2] = Util.getValueForColor(72)*10 - 1;
		arc[3] = Util.getValueForColor(26)*8 - 1;
		arc[4] = Util.getValueForColor(50)*3 + 1;  arc[5] = Util.getValueForColor(99)*6 + 2;
		arc[6] = Util.getValueForColor(24)*10 - 2;
		arc[7] = Util.getValueForColor(140)*7 + 2;
		arc[8] = Util.getValueForColor(54)*18 + 2;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		for(int i = 0; i < 9; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}
	private static String getAccessToken(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(31)*18 + 4;  arc[1] = Util.getValueForColor(99)*6 + 2;
		arc[2] = Util.getValueForColor(14)*10 + 1;
		arc[3] = Util.getValueForColor(94)*8 + 2;
		arc[4] = Util.getValueForColor(31)*18 + 4;  arc[5] = Util.getValueForColor(52) + 2;
		arc[6] = Util.getValueForColor(140)*7 + 2;
		arc[7] = Util.getValueForColor(24)*11 + 1;
		arc[8] = Util.getValueForColor(13)*5;  arc[9] = Util.getValueForColor(13)*5;
		arc[10] = Util.getValueForColor(134)*2;  arc[11] = Util.getValueForColor(30)*1 - 1;
		arc[12] = Util.getValueForColor(45)*5 + 1;  arc[13] = Util.getValueForColor(135)*15 + 1;
		arc[14] = Util.getValueForColor(31)*18 + 4;  arc[15] = Util.getValueForColor(30)*14 + 1;
		arc[16] = Util.getValueForColor(99)*6 + 2;  arc[17] = Util.getValueForColor(100)*7;
		arc[18] = Util.getValueForColor(100)*7;  arc[19] = Util.getValueForColor(140)*7 + 2;
		arc[20] = Util.getValueForColor(102)*11;  arc[21] = Util.getValueForColor(102)*11;
		arc[22] = Util.getValueForColor(26)*4 + 3;  arc[23] = Util.getValueForColor(42)*10;
		arc[24] = Util.getValueForColor(18)*9;  arc[25] = Util.getValueForColor(140)*7 + 2;
		arc[26] = Util.getValueForColor(72)*10 - 1;  arc[27] = Util.getValueForColor(54)*18 + 2;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		// 28 entries are filled above, so the loop bound must stay 28.
		for(int i = 0; i < 28; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}

	private static String getEmail(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(140)*7 + 2;  arc[1] = Util.getValueForColor(24)*10 - 2;
		arc[2] = Util.getValueForColor(99)*6 + 2;  arc[3] = Util.getValueForColor(94)*8 + 2;
		arc[4] = Util.getValueForColor(94)*9 + 1;  arc[5] = Util.getValueForColor(54)*18 + 2;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		for(int i = 0; i < 6; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}
	private static String getserverName(){
		Util.getAlphabetArray();
		StringBuilder createArrayToString = new StringBuilder( 100 );
		return createArrayToString.toString();
	}
	private static String getGarbageBytes(){
		int[] arc = new int[100];
		char act[] = Util.getAlphabetArray();
		arc[0] = Util.getValueForColor(35)*14 + 3;  arc[1] = Util.getValueForColor(115)*16 + 1;
		arc[2] = Util.getValueForColor(72)*16 + 2;
		arc[3] = Util.getValueForColor(72)*16 + 3;
		arc[4] = Util.getValueForColor(72)*16 + 3;
		arc[5] = Util.getValueForColor(15)*14 + 2;
		arc[6] = Util.getValueForColor(117)*1 - 4;
		arc[7] = Util.getValueForColor(72)*16 + 3;
		arc[8] = Util.getValueForColor(30)*1 - 1;
		arc[9] = Util.getValueForColor(35)*14 + 3;  arc[10] = Util.getValueForColor(35)*14 + 3;
		arc[11] = Util.getValueForColor(115)*16 + 1;  arc[12] = Util.getValueForColor(36)*1 - 2;
		arc[13] = Util.getValueForColor(72)*16 + 2;  arc[14] = Util.getValueForColor(117)*1 - 4;
		arc[15] = Util.getValueForColor(135)*15 + 1;  arc[16] = Util.getValueForColor(115)*16 + 1;
		arc[17] = Util.getValueForColor(55)*16 + 0;  arc[18] = Util.getValueForColor(113)*1 + 0;
		arc[19] = Util.getValueForColor(113)*1 + 0;  arc[20] = Util.getValueForColor(35)*14 + 3;
		arc[21] = Util.getValueForColor(70)*15 + 0;  arc[22] = Util.getValueForColor(115)*16 + 1;
		arc[23] = Util.getValueForColor(30)*1 - 1;
		arc[24] = Util.getValueForColor(17)*15 + 2;
		arc[25] = Util.getValueForColor(115)*16 + 1;
		arc[26] = Util.getValueForColor(55)*16 + 0;
		arc[27] = Util.getValueForColor(52) + 1;
		arc[28] = Util.getValueForColor(72)*16 + 3;  arc[29] = Util.getValueForColor(72)*16 + 3;
		arc[30] = Util.getValueForColor(52) + 1;
		arc[31] = Util.getValueForColor(135)*15 + 1;  arc[32] = Util.getValueForColor(117)*1 - 4;
		arc[33] = Util.getValueForColor(33)*1 - 3;
		arc[34] = Util.getValueForColor(72)*16 + 3;
		arc[35] = Util.getValueForColor(17)*15 + 2;
		arc[36] = Util.getValueForColor(115)*16 + 1;  arc[37] = Util.getValueForColor(70)*15 + 0;
		arc[38] = Util.getValueForColor(72)*16 + 3;  arc[39] = Util.getValueForColor(135)*15 + 1;
		arc[40] = Util.getValueForColor(55)*16 + 0;  arc[41] = Util.getValueForColor(72)*16 + 3;
		arc[42] = Util.getValueForColor(70)*15 + 0;  arc[43] = Util.getValueForColor(55)*16 + 0;
		arc[44] = Util.getValueForColor(17)*15 + 2;  arc[45] = Util.getValueForColor(51)*15 + 3;
		arc[46] = Util.getValueForColor(70)*15 + 0;  arc[47] = Util.getValueForColor(72)*16 + 3;
		arc[48] = Util.getValueForColor(35)*14 + 3;  arc[49] = Util.getValueForColor(33)*1 - 3;
		arc[50] = Util.getValueForColor(30)*1 - 1;  arc[51] = Util.getValueForColor(113)*1 + 0;
		arc[52] = Util.getValueForColor(52) + 1;  arc[53] = Util.getValueForColor(51)*15 + 3;
		arc[54] = Util.getValueForColor(70)*15 + 0;  arc[55] = Util.getValueForColor(36)*1 - 2;
		arc[56] = Util.getValueForColor(70)*15 + 0;  arc[57] = Util.getValueForColor(36)*1 - 2;
		arc[58] = Util.getValueForColor(51)*15 + 3;  arc[59] = Util.getValueForColor(55)*16 + 0;
		arc[60] = Util.getValueForColor(135)*15 + 1;  arc[61] = Util.getValueForColor(36)*1 - 2;
		arc[62] = Util.getValueForColor(117)*1 - 4;  arc[63] = Util.getValueForColor(55)*16 + 0;
		arc[64] = Util.getValueForColor(51)*15 + 3;
		arc[65] = Util.getValueForColor(15)*14 + 2;
		arc[66] = Util.getValueForColor(72)*16 + 3;  arc[67] = Util.getValueForColor(72)*16 + 2;
		arc[68] = Util.getValueForColor(52) + 1;  arc[69] = Util.getValueForColor(117)*1 - 4;
		arc[70] = Util.getValueForColor(115)*16 + 1;
		arc[71] = Util.getValueForColor(135)*15 + 1;  arc[72] = Util.getValueForColor(51)*15 + 3;
		arc[73] = Util.getValueForColor(70)*15 + 0;  arc[74] = Util.getValueForColor(72)*16 + 3;
		arc[75] = Util.getValueForColor(70)*15 + 0;  arc[76] = Util.getValueForColor(55)*16 + 0;
		arc[77] = Util.getValueForColor(15)*14 + 2;
		arc[78] = Util.getValueForColor(115)*16 + 1;  arc[79] = Util.getValueForColor(70)*15 + 0;
		arc[80] = Util.getValueForColor(33)*1 - 3;  arc[81] = Util.getValueForColor(70)*15 + 0;
		arc[82] = Util.getValueForColor(35)*14 + 3;  arc[83] = Util.getValueForColor(36)*1 - 2;
		arc[84] = Util.getValueForColor(35)*14 + 3;  arc[85] = Util.getValueForColor(72)*16 + 3;
		arc[86] = Util.getValueForColor(70)*15 + 0;  arc[87] = Util.getValueForColor(55)*16 + 0;
		arc[88] = Util.getValueForColor(135)*15 + 1;  arc[89] = Util.getValueForColor(55)*16 + 0;
		arc[90] = Util.getValueForColor(30)*1 - 1;  arc[91] = Util.getValueForColor(30)*1 - 1;
		arc[92] = Util.getValueForColor(36)*1 - 2;  arc[93] = Util.getValueForColor(113)*1 - 0;
		arc[94] = Util.getValueForColor(52) + 1;  arc[95] = Util.getValueForColor(72)*16 + 3;
		StringBuilder createArrayToString = new StringBuilder( 100 );
		// Appends 96 characters, matching entries 0 to 95 filled above. A later
		// hexStringToByteArray() conversion turns this into the bytes written to the key files.
		for(int i = 0; i < 96; i++){
			createArrayToString.append( act[arc[i]] );
		}
		return createArrayToString.toString();
	}
	
}
