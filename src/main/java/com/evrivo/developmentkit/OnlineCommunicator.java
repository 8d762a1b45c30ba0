package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

final class OnlineCommunicator implements OnOnlineComm {

	private static boolean isDoingOnlineComm = false;

	private Vcard vcard = null;
	private boolean updatingCard = false;

	private static final long DELAY_UI = 1;//ms
	private static final String CHARSET_ASCII = "US-ASCII";
	private OnlineWorker worker;
	private Context ctx;

	private int communicationState = STATE_DEFAULT;
	private DH dh;
	private byte[] commKey = new byte[16];

	private static final int STATE_ZERO = 0;
	private static final int STATE_REQUEST_1_SENT = 1;
	private static final int STATE_RESPONSE_1_RECEIVED = 2;
	private static final int STATE_REQUEST_2_SENT = 3;
	private static final int STATE_RESPONSE_2_RECEIVED = 4;
	private static final int STATE_REQUEST_3_SENT = 5;
	private static final int STATE_RESPONSE_3_RECEIVED = 6;
	private static final int STATE_DEFAULT = 99;

	private String userUUID;
	private String domainName;


	private static final int OP_DOWNLOAD = 0;
	private static final int OP_CSNUPGRADE = 1;

	OnlineCommunicator(Context ctx, final String userUUID, String domainName) {

		this.ctx = ctx;
		this.userUUID = userUUID;
		this.domainName = domainName;

		communicationState = STATE_ZERO;

	}

	void startProcess()
	{
		/* Begin the process of talking to the online server */		
		worker = new OnlineWorker(this, ctx, domainName);

		OnVcardOnlineEventSubject.onVcardDownloadStart(ctx);

		new Handler().postDelayed(
				new Runnable() {

					public void run() {

						isDoingOnlineComm = true;
						sendRequestToServer(1, OnlineStatusCode.OK, false);
						communicationState = STATE_REQUEST_1_SENT;
					}
				}, DELAY_UI);

	}

	/**
	 * Send the final response to the application UI layer.
	 * @param serverStatusCode - server-specified status code.
	 * @param csnUpgrade - boolean to indicate if the operation was a CSN upgrade.
	 * @param updateDbHash - boolean to indicate if the database hash should be recalculated and stored.
	 */
	private void sendResponseToUI(int serverStatusCode, boolean csnUpgrade, boolean updateDbHash) {

		if (updateDbHash) {

			DB db = DB.getInstance(ctx);
			db.recalculateAndStoreDBhash();
		}

		isDoingOnlineComm = false;

		if (csnUpgrade) {
			if (serverStatusCode == OnlineStatusCode.OK)
				OnVcardOnlineEventSubject.OnVcardDownloadEnd(ctx, OnlineStatusCode.CSN_UPGRADED_SUCCESSFULLY);
			else
				OnVcardOnlineEventSubject.OnVcardDownloadEnd(ctx, serverStatusCode);
		}
		else {
			if (serverStatusCode == OnlineStatusCode.OK)
				OnVcardOnlineEventSubject.OnVcardDownloadEnd(ctx, OnlineStatusCode.VCARD_DOWNLOADED_SUCCESSFULLY);
			else
				OnVcardOnlineEventSubject.OnVcardDownloadEnd(ctx, serverStatusCode);
		}

	}

	private void setDomainNameSaved() {

		if (ArcblueSPref.isRevokeValid(ctx))
			return;
			
		ArcblueSPref.setRevokeValid(ctx);
		
	}

	@Override
	public void onServerResponseReceived(String response) {

		int serverStatusCode = OnlineStatusCode.OK;
		int operationMode;

		DB db = DB.getInstance(ctx);
		if (db == null)
			return;

		switch (communicationState) {

		case STATE_REQUEST_1_SENT:{

			/* First response from server */
			communicationState = STATE_RESPONSE_1_RECEIVED;

			calculateSharedKey(response);

			byte[] decodedData = decryptServerData(response);

			byte[] computedHash = Crypto.getSHA256_32(decodedData);

			byte[] HASHofDATA = Util.hexStringToByteArray(JsonManager.parseSignature(response));

			boolean AreArraysEqual = Arrays.equals(computedHash, HASHofDATA);

			if (!AreArraysEqual) {

				/* Send a 2nd request to the server about hash mismatch */
				sendRequestToServer(2, OnlineStatusCode.ERR_HASH_MISMATCH, false);
				communicationState = STATE_REQUEST_2_SENT;
			}
			else {

				/* Everything ok. Now generate a 2nd request */
				String jsonDATA = "";

				try {
					jsonDATA = new String(decodedData, CHARSET_ASCII);
				}
				catch (UnsupportedEncodingException e) {
					/* Not a problem. It will always be ASCII charset */
					e.printStackTrace();
				}

				/* Get the status code sent by the server in first response */
				serverStatusCode = JsonManager.parseStatusCode(jsonDATA);

				if (serverStatusCode != OnlineStatusCode.OK) /* We send status to app, terminating the process */
					sendResponseToUI(serverStatusCode, false, false);
				else {

					/* Get the operation mode that we need to handle. */
					operationMode = JsonManager.parseOperationType(jsonDATA);
					if (operationMode == OP_CSNUPGRADE) {

						/* Special-purpose CSN upgrade handling */

						/* If a CSN plus already exists, the CSN was already upgraded. */
						if (db.isCSNplusExist()) {

							serverStatusCode = OnlineStatusCode.ERR_CSN_ALREADY_UPGRADED;
							sendRequestToServer(2, serverStatusCode, false);
							communicationState = STATE_REQUEST_2_SENT;
						}
						else {

							/* Generate a 2nd request from here - we only get CSN now because we are in upgrade mode! */
							sendRequestToServer(2, OnlineStatusCode.OK, false);
							communicationState = STATE_REQUEST_2_SENT;
						}

						break;
					}

					/* Generate a 2nd request */
					vcard = JsonManager.parseVcardData(jsonDATA);

					vcard.setUUID(userUUID);
					vcard.setOriginatingServer(domainName);

					/* We check if the vcard already exists in the database */
					boolean exists = db.isVcardExist(vcard.getConfName());
					if (exists) {

						boolean activated = db.isVcardActivated(vcard.getConfName());
						if (!activated) {

							/* We treat this as a new card. It does not need to be de-activated. */
							updatingCard = false;
							sendRequestToServer(2, OnlineStatusCode.OK, false);
							communicationState = STATE_REQUEST_2_SENT;
						}
						else { /* Vcard already exists and is activated in the database */

							updatingCard = true;

							/* If our existing vcard is not an online card, report a card type mismatch.
							 * Otherwise report an update failure.
							 */
							if (!db.isVcardOnline(vcard.getConfName())) {

								sendRequestToServer(2, OnlineStatusCode.ERR_MISMATCH_CARD_TYPE, false);
								communicationState = STATE_REQUEST_2_SENT;
							}
							else {

								sendRequestToServer(2, OnlineStatusCode.ERR_UPDATE_FAILURE, false);
								communicationState = STATE_REQUEST_2_SENT;
							}
						}


					}
					else {

						updatingCard = false;

						/* Save vcard to database but don't activate yet */
						boolean inserted = db.addVcard(vcard) >= 0;

						if (!inserted) {

							sendRequestToServer(2, OnlineStatusCode.ERR_BAD_DATA, false);
							communicationState = STATE_REQUEST_2_SENT;
						}
						else { /* Vcard inserted successfully, now parse the key options and update the db */

							/* Parse and change key if needed */
							if (changeKey(db, jsonDATA)) {

								/* Key(s) successfully updated */
								sendRequestToServer(2, OnlineStatusCode.OK, false);
								communicationState = STATE_REQUEST_2_SENT;
							}

						}

					}
				}

			}

		}
		break;

		case STATE_REQUEST_2_SENT: {

			communicationState = STATE_RESPONSE_2_RECEIVED;

			byte[] decodedData = decryptServerData(response);

			byte[] computedHash = Crypto.getSHA256_32(decodedData);

			byte[] HASHofDATA = Util.hexStringToByteArray(JsonManager.parseSignature(response));

			boolean AreArraysEqual = Arrays.equals(computedHash, HASHofDATA);

			if (!AreArraysEqual) {

				/* Send a 3rd request to the server about hash mismatch */
				sendRequestToServer(3, OnlineStatusCode.ERR_HASH_MISMATCH, false);
				communicationState = STATE_REQUEST_3_SENT;
				break;
			}
			else {

				/* Everything ok. Now generate a 3rd request */
				String jsonDATA = "";

				try {
					jsonDATA = new String(decodedData, CHARSET_ASCII);
				}
				catch (UnsupportedEncodingException e) {
					/* Not a problem. It will always be ASCII charset */
					e.printStackTrace();
				}

				/* If operation mode is for CSN upgrade, assign uuid to CSN plus and delete the original CSN */
				operationMode = JsonManager.parseOperationType(jsonDATA);
				if (operationMode == OP_CSNUPGRADE) {

					if (JsonManager.parseStatusCode(jsonDATA) == OnlineStatusCode.OK) {

						/* Upgrade the CSN and assign the UUID to the CSN plus. */
						db.upgradeCSN(new byte[16]);
						assignUUIDToCSNPlus(db);

					}

					/* CSN upgrade complete */
					sendRequestToServer(3, JsonManager.parseStatusCode(jsonDATA), true);
					communicationState = STATE_REQUEST_3_SENT;
					break;
				}
				else if (operationMode == OP_DOWNLOAD) {

					serverStatusCode = JsonManager.parseStatusCode(jsonDATA);

					/* Actual download and activation may or may not be successful here */
					if (serverStatusCode != OnlineStatusCode.OK) {

						sendRequestToServer(3, serverStatusCode, false);
						communicationState = STATE_REQUEST_3_SENT;
					}
					else {

						/* Update status in db as well (if operation wasn't a mere update) */
						if (!updatingCard && vcard != null)
						{
							if (!db.activateVcard(vcard.getConfName())) {

								sendRequestToServer(3, OnlineStatusCode.ERR_BAD_DATA, false);
								communicationState = STATE_REQUEST_3_SENT;
								return;
							}
						}

						/* Vcard download operation complete. */
						sendRequestToServer(3, 
								OnlineStatusCode.OK, false);
						communicationState = STATE_REQUEST_3_SENT;
					}

					break;
				}
			}

		}
		/* Any other operation mode continues into the third response handling */

		case STATE_REQUEST_3_SENT: {

			communicationState = STATE_RESPONSE_3_RECEIVED;

			byte[] decodedData = decryptServerData(response);

			byte[] computedHash = Crypto.getSHA256_32(decodedData);

			byte[] HASHofDATA = Util.hexStringToByteArray(JsonManager.parseSignature(response));

			boolean AreArraysEqual = Arrays.equals(computedHash, HASHofDATA);

			if (!AreArraysEqual) {

				serverStatusCode = OnlineStatusCode.ERR_SERVER_SIDE;

				sendResponseToUI(serverStatusCode, false, true);

				/* Delete corrupt vcard from application database too, unless it was an update */
				if (!updatingCard)
					deleteCorruptVcard();
				return;
			}

			/* Now retrieve status code from JSON only */
			String jsonDATA = "";

			try {
				jsonDATA = new String(decodedData, CHARSET_ASCII);
			}
			catch (UnsupportedEncodingException e) {
				/* Not a problem. It will always be ASCII charset */
				e.printStackTrace();
			}

			operationMode = JsonManager.parseOperationType(jsonDATA);
			if (operationMode == OP_CSNUPGRADE) {

				serverStatusCode = JsonManager.parseStatusCode(jsonDATA);

				/* CSN upgrade complete. Send response 3 to GUI layer */
				sendResponseToUI(serverStatusCode, true, true);
			}
			else {

				serverStatusCode = JsonManager.parseStatusCode(jsonDATA);

				/* Reaching this statement means we wanted to perform a regular vcard download.
				 * On failure, delete the downloaded online vcard from application database if one exists.
				 */
				if (serverStatusCode != OnlineStatusCode.OK) {
					
					if (!updatingCard && vcard != null) {
					
						if (db.isVcardExist(vcard.getConfName())) {
							
							if (db.isVcardOnline(vcard.getConfName()))
								deleteCorruptVcard();
						}
					}
				}

				sendResponseToUI(serverStatusCode, false, true);

				flushCriticalData();

				if (serverStatusCode == OnlineStatusCode.OK)
					setDomainNameSaved();
			}

		}
		break;
		}

		return;

	}


	private void assignUUIDToCSNPlus(DB db) {
		db.updateCSNPlusForUUID(userUUID);		
	}

	private boolean changeKey(DB db, String jsonDATA) {

		/* Retrieve and parse the key options. */
		boolean []keyOptions = JsonManager.parseKeyOptions(jsonDATA);

		if (!keyOptions[0] && keyOptions[1]) {

			/* Only a common read-write key pair needs to be updated. */
			String []keyPairs = JsonManager.parseKeyPairReadWrite(jsonDATA);
			boolean isSuccessful = db.updateVcardKeyForOnline(vcard.getConfName(), 
					2, keyPairs[0], keyPairs[1]);

			if (!isSuccessful) {

				sendRequestToServer(2, OnlineStatusCode.ERR_KEY_MISMATCH, false);
				communicationState = STATE_REQUEST_2_SENT;
				return false;
			}
		}

		if (keyOptions[0]) {

			/* Separate key pairs are provided. */
			String []keyPairs = JsonManager.parseKeyPairReadAndWrite(jsonDATA);

			/* First key pair */
			if (keyOptions[1]) {

				boolean isSuccessful = db.updateVcardKeyForOnline(vcard.getConfName(), 
						0, keyPairs[0], keyPairs[1]);

				if (!isSuccessful) {

					sendRequestToServer(2, OnlineStatusCode.ERR_KEY_MISMATCH, false);
					communicationState = STATE_REQUEST_2_SENT;
					return false;
				}
			}

			/* Second key pair */
			if (keyOptions[2]) {

				boolean isSuccessful = db.updateVcardKeyForOnline(vcard.getConfName(), 
						1, keyPairs[2], keyPairs[3]);

				if (!isSuccessful) {

					sendRequestToServer(2, OnlineStatusCode.ERR_KEY_MISMATCH, false);
					communicationState = STATE_REQUEST_2_SENT;
					return false;
				}

			}

		}

		return true;
	}


	/**
	 * Send request to server 
	 */
	private void sendRequestToServer(int requestMode, int arg, boolean withPacketSent) {

		String apiPacket;

		switch (requestMode) {

		case 1: {

			/* First request - sends the UUID and the DH public key */
			apiPacket = prepareApiPacketOne();
			OnlineWorker.sendRequestOne(apiPacket);
			break;
		}

		case 2: {

			/* Second request - sends a status code */
			apiPacket = prepareApiPacketTwo(arg);
			OnlineWorker.sendRequestTwo(apiPacket);
			break;
		}

		case 3: {

			/* Third request - sends a status code, the access token and optionally CSN data */
			apiPacket = prepareApiPacketThree(arg, withPacketSent);
			OnlineWorker.sendRequestThree(apiPacket);
			break;
		}

		}

	}

	private String prepareApiPacketOne() {

		String jsonData = JsonManager.serializeRequestOne(userUUID,
				Util.byteArrayToHexString(generateDHPublicKey(), false), ctx);

		return jsonData;

	}

	private String prepareApiPacketTwo(int statusCode) {

		String jsonData = JsonManager.serializeRequestTwoInner(statusCode);

		final String dataHash = Util.byteArrayToHexString(Crypto.getSHA256_32(jsonData.getBytes()), false);
		final String IV = Util.randomString(16);

		byte[] cipherTxtBytes = Crypto.encryptCBC(commKey, jsonData.getBytes(), 
				Util.hexStringToByteArray(IV), "/ISO10126Padding");

		String encodeString = Base64.encodeToString(cipherTxtBytes, 0);

		jsonData = JsonManager.serializeRequestTwoOuter(userUUID, encodeString, IV, dataHash);

		return jsonData;

	}

	private String prepareApiPacketThree(int statusCode, boolean withPacketSent) {


		String accessToken = ArcblueSPref.getAccessToken(ctx);
		String jsonData;

		if (withPacketSent)
			jsonData = JsonManager.serializeRequestThreeInner(statusCode, accessToken, getCSNdata());
		else
			jsonData = JsonManager.serializeRequestThreeInner(statusCode, accessToken, "");

		final String dataHash = Util.byteArrayToHexString(Crypto.getSHA256_32(jsonData.getBytes()), false);
		final String IV = Util.randomString(16);

		byte[] cipherTxtBytes = Crypto.encryptCBC(commKey, jsonData.getBytes(), 
				Util.hexStringToByteArray(IV), "/ISO10126Padding");

		String encodeString = Base64.encodeToString(cipherTxtBytes, 0);

		jsonData = JsonManager.serializeRequestThreeOuter(userUUID, encodeString, IV, dataHash);

		return jsonData;


	}

	private String getCSNdata() {

		String csnData = "";

		ArcBlue ab = ArcBlue.getInstance(ctx);
		DB db = ab.getDB();

		List<Vcard> vcardList = db.getVcardListFromUI();

		if (vcardList == null)
			return csnData;

		if (vcardList.size() > 0) {

			for (Vcard currentVcard : vcardList) {

				if (!currentVcard.isCSN() && !currentVcard.isCSNplus())
					continue;

				csnData = currentVcard.getDataBytesOnly();
				break;

			}
		}

		return csnData;
	}


	private byte[] decryptServerData(String response) {

		final String encData = JsonManager.parseEncData(response);
		final String ivString = JsonManager.parseIV(response);

		byte[] dataTobeDecrypted = Base64.decode(encData, 0);

		return Crypto.decryptCBC(commKey, dataTobeDecrypted, 
				Util.hexStringToByteArray(ivString), "/ISO10126Padding");

	}

	private void calculateSharedKey(String response) {

		/* Retrieve server's public key */
		final String serverPublicKey = JsonManager.parsePublicKey(response);

		/* Create the shared key using server's public key */
		final byte[] sharedKey = dh.computeSharedKey(Util.hexStringToByteArray(serverPublicKey));
		final byte[] commonCryptoKey = Crypto.getSHA256_32(sharedKey);

		if (commonCryptoKey != null) {

			/* Copy the first 16 bytes to commKey */
			System.arraycopy(commonCryptoKey, 0, commKey, 0, 16);

		}
	}

	void deleteCorruptVcard() {

		DB db = DB.getInstance(ctx);
		if (db == null)
			return;

		if (vcard == null)
			return;

		db.deleteVcardFromUI(vcard.getConfName());
		
	}

	private void flushCriticalData()
	{

		if (commKey != null)
			Util.randomFiller(commKey);

		if (vcard != null)
			vcard.flush();
	}

	/**
	 * Specify whether online communication is currently being performed or not.
	 * @return
	 */
	static boolean isDoingOnlineComm() {
		return isDoingOnlineComm;
	}

	public static void setIsDoingOnlineComm(boolean isDoingOnlineComm) {
		OnlineCommunicator.isDoingOnlineComm = isDoingOnlineComm;
	}


	private byte[] generateDHPublicKey() {

		dh = new DH();

		return dh.generatePublicKey();
	}

}
