/*
 * Runs a three-request exchange with a server over HTTP GET to learn which stored vcards to
 * remove, and deletes them from the local database. launchRevoke creates a DH object and sends the
 * phone's public key. The first reply carries the server's key, from which a 16-byte key is
 * derived; that key decrypts and hash-checks the replies to the first two requests and encrypts
 * the second and third requests. communicationState records which request is in flight so that
 * onServerResponseReceived can choose the next step, and step gives the background task the
 * request number for its retry path. Each request runs in a new AsyncTask whose onPostExecute
 * hands the response back to the state machine.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class RevokeCheck
{
	/**
	 * Owner object, queried for its connection state and for the database handle used to delete
	 * records.
	 */
	private ArcBlue 	arcBlue;

	/**
	 * Built once when the class loads. Each request URL is scheme + domain + one link + the
	 * serialized packet, concatenated with no separator added here.
	 */
	private static final String scheme		= buildSchemeName();
	private static final String revokeLink1 = buildRevokeLink1();
	private static final String revokeLink2 = buildRevokeLink2();
	private static final String revokeLink3 = buildRevokeLink3();

	/**
	 * Used to read the access token and to notify the revoke and UI event subjects.
	 */
	private Context ctx;
	private String	domain;
	/**
	 * Sent inside packet two. uuidList below is filled from the second reply, deleted locally,
	 * then echoed in packet three.
	 */
	private List<String> uuidListToSend;
	private List<String> uuidList;

	/**
	 * Odd values mean a request is in flight, and the switch in onServerResponseReceived matches
	 * only those. Even values are set briefly while a reply is handled. STATE_DEFAULT marks an
	 * idle or aborted exchange.
	 */
	private static final int STATE_DEFAULT				= 99;
	private static final int STATE_REQUEST_1_SENT 		= 1;
	private static final int STATE_RESPONSE_1_RECEIVED 	= 2;
	private static final int STATE_REQUEST_2_SENT 		= 3;
	private static final int STATE_RESPONSE_2_RECEIVED	= 4;
	private static final int STATE_REQUEST_3_SENT 		= 5;
	private static final int STATE_RESPONSE_3_RECEIVED	= 6;

	/**
	 * Both timeouts are in milliseconds and are applied in downloadUrl.
	 */
	private static final int CONNECTION_TIMEOUT 		= 15000;
	private static final int READ_TIMEOUT 				= 15000;
	/**
	 * Only the third request is retried. With RETRIES 5, failures one to four each schedule a
	 * resend after RETRY_DELAY (3000 ms), and the fifth failure gives up, so there are five
	 * attempts in all.
	 */
	private static final int  RETRIES 					= 5;
	private static final long RETRY_DELAY 				= 3000;

	/**
	 * Created in launchRevoke. It must exist before prepareRevokePacketOne and calculateSharedKey
	 * run.
	 */
	private DH 		dh;
	/**
	 * Filled by calculateSharedKey from the first reply, and used afterwards for every decrypt and
	 * encrypt in this class.
	 */
	private byte[]	revokeCommKey 		= new byte[16];
	/**
	 * Counts failed third-request attempts. It is reset only once the retries run out.
	 */
	private int  	retryCounter 		= 0;
	/**
	 * Written on the background thread in doInBackground, then read in onPostExecute and retryRun.
	 */
	private int 	step 				= 0;
	/**
	 * Holds the last packet-three payload so a retry sends identical data.
	 */
	private String 	parameterRequest;
	private int    	communicationState 	= STATE_DEFAULT;

	/* String constants */
	private static final String REQUEST_METHOD 	= "GET";
	private static final String HTTPS 			= "https";
	private static final String CHARSET_ASCII 	= "US-ASCII";
	private static final String CHARSET_UTF8 	= "UTF-8";
	/**
	 * Passed as the second task parameter and parsed into step.
	 */
	private static final String ONE 			= "1";
	private static final String TWO 			= "2";
	private static final String THREE 			= "3";

	/**
	 * Only stores references. Nothing is sent until launchRevoke is called.
	 */
	RevokeCheck( ArcBlue arcBlue, Context ctx, String domain, List<String> uuidList )
	{
		this.arcBlue 		 = arcBlue;
		this.ctx 			 = ctx;
		this.domain 		 = domain;
		this.uuidListToSend = uuidList;
	}

	/**
	 * A new task is created for every send, because an AsyncTask instance can execute only once.
	 */
	private void sendRevokeRequest1( String postData )
	{
		new revokeURLHitter().execute( scheme + domain + revokeLink1 + postData, ONE );
	}

	private void sendRevokeRequest2( String postData )
	{
		new revokeURLHitter().execute( scheme + domain + revokeLink2 + postData, TWO );
	}

	private void sendRevokeRequest3( String postData )
	{
		// Saved before sending so that retryRun can resend the same payload.
		parameterRequest = postData;
		new revokeURLHitter().execute( scheme + domain + revokeLink3 + parameterRequest, THREE );
	}

	/**
	 * Called from onPostExecute with a non-null body. It advances the exchange one step based on
	 * which request the reply answers.
	 */
	private void onServerResponseReceived( String response )
	{
		if ( arcBlue != null )
		{
			// If the owner is connected, about to connect, or online communication is running, the
			// exchange is abandoned at the next reply.
			if ( arcBlue.isConnected() || arcBlue.isGoingToConnect() || OnlineCommunicator.isDoingOnlineComm() )
			{
				endCurrentRevokeProcess();
				return;
			}
		}

		// A null database handle ends the process before any state change.
		DB dbHandler = arcBlue.getDB();

		if ( dbHandler == null )
		{
			endCurrentRevokeProcess();
			return;
		}

		switch ( communicationState )
		{
			case STATE_REQUEST_1_SENT:

				// The key must be derived before decryptServerData runs, because this same reply
				// carries the server's public key.
				communicationState = STATE_RESPONSE_1_RECEIVED;

				calculateSharedKey( response );

				String jsonBody = "";
				// The reply carries ciphertext, an IV and a hex hash. The hash of the decrypted
				// bytes must equal the sent one.
				byte[] decDependent = decryptServerData( response );
				byte[] dependentHash = Crypto.getSHA256_32( decDependent );
				byte[] signHash = Util.hexStringToByteArray( JsonManager.parseSignature( response ) );

				if ( !Arrays.equals( dependentHash, signHash ) )
				{
					// On mismatch, packet two is still sent, carrying ERR_HASH_MISMATCH. Because
					// the state is then reset, its reply matches no case and is ignored.
					sendRequestToServer( STATE_REQUEST_2_SENT, OnlineStatusCode.ERR_HASH_MISMATCH);
					communicationState = STATE_DEFAULT;
					endCurrentRevokeProcess();
					break;
				}

				try {
					// US-ASCII is a charset every Java platform must support, so the catch is not
					// reached.
					jsonBody = new String( decDependent, CHARSET_ASCII );
				} catch (UnsupportedEncodingException e) { /* Never happens */ }

				int code = JsonManager.parseStatusCode( jsonBody );
				// A nonzero server status ends the exchange without sending packet two.
				if (code != 0)
				{
					endCurrentRevokeProcess();
				}
				else
				{
					sendRequestToServer( STATE_REQUEST_2_SENT, OnlineStatusCode.OK);
					// Setting the state after the send is safe, because the reply arrives in a
					// later main-thread callback, after this method has returned.
					communicationState = STATE_REQUEST_2_SENT;
				}

				break;

			case STATE_REQUEST_2_SENT:

				communicationState = STATE_RESPONSE_2_RECEIVED;

				String body = "";
				byte[] decrUuids = decryptServerData( response );
				byte[] sigHash = Crypto.getSHA256_32( decrUuids );
				byte[] sigRepHash = Util.hexStringToByteArray( JsonManager.parseSignature( response ) );

				if ( !Arrays.equals( sigHash, sigRepHash ) )
				{
					// Same pattern as the first reply: the mismatch is reported in packet three,
					// and the exchange stops.
					sendRequestToServer( STATE_REQUEST_3_SENT, OnlineStatusCode.ERR_HASH_MISMATCH);
					communicationState = STATE_DEFAULT;
					endCurrentRevokeProcess();
					break;
				}

				try {
					 body = new String( decrUuids, CHARSET_ASCII );
				} catch (UnsupportedEncodingException e) {}

				if ( JsonManager.parseStatusCode( body ) != 0 )
				{
					endCurrentRevokeProcess();
				}
				else
				{
					/* Save uuidString to send it to the server */
					uuidList = getUUIDsString( body );
					// A null list from the parser ends the process without contacting the server.
					if ( uuidList == null )
					{
						endCurrentRevokeProcess();
						break;
					}

					/* Delete visitors to be deleted */
					for(String uuidStr:uuidList)
					{
						// Records are deleted before the server is acknowledged. A duplicated
						// entry simply triggers a second delete call.
						dbHandler.deleteVcardwithUUID( uuidStr );
					}

					sendRequestToServer( STATE_REQUEST_3_SENT, OnlineStatusCode.OK);
					communicationState = STATE_REQUEST_3_SENT;
				}

				break;

			case STATE_REQUEST_3_SENT:

				// The third reply's content is not parsed. Any non-null body counts as success and
				// refreshes the UI.
				communicationState = STATE_RESPONSE_3_RECEIVED;
				OnVcardOnlineEventSubject.OnUIUpdated(ctx);
				endCurrentRevokeProcess();

				break;
		}
	}

	/**
	 * Pulls the Base64 ciphertext and the hex IV out of the JSON, then CBC-decrypts with
	 * revokeCommKey, passing the padding suffix to Crypto.
	 */
	private byte[] decryptServerData( String response )
	{
		String encData 			= JsonManager.parseEncData(response);
		String 	iv 				= JsonManager.parseIV(response);
		byte[] encryptedData 	= Base64.decode( encData, Base64.DEFAULT);
		return Crypto.decryptCBC( revokeCommKey,  encryptedData, Util.hexStringToByteArray( iv ), "/ISO10126Padding" );
	}

	/**
	 * req selects which packet to build and send. statusCode is ignored for packet one.
	 */
	private void sendRequestToServer( int req, int statusCode )
	{
		switch ( req )
		{
			case STATE_REQUEST_1_SENT :
				sendRevokeRequest1( prepareRevokePacketOne() );
				break;

			case STATE_REQUEST_2_SENT :

				// If the database handle or packet two is missing, this returns without sending
				// anything.
				DB dbHandler = arcBlue.getDB();
				if ( dbHandler == null )
				{
					return;
				}

				String postData = prepareRevokePacketTwo( statusCode );
				if ( postData == null)
				{
					return;
				}

				sendRevokeRequest2( postData );

				break;

			case STATE_REQUEST_3_SENT :

				String postData2 = prepareRevokePacketThree( statusCode );
				sendRevokeRequest3( postData2 );

				break;
		}
	}

	/**
	 * The first packet is plain JSON holding the access token and the phone's DH public key in
	 * hex.
	 */
	private String prepareRevokePacketOne()
	{
		String iis = ArcblueSPref.getAccessToken(ctx);

		/* Prepare the publicKey of the phone */
		String myPublicKey = Util.byteArrayToHexString( dh.generatePublicKey(), false);
		
		/* Generate JSON string given inputs */
		return JsonManager.serializeFirstPacketRevoke( myPublicKey, iis );
	}

	/**
	 * The inner JSON's hash is sent in hex beside its ciphertext, mirroring the check this class
	 * applies to replies. A fresh IV from Util.randomString is sent as the same string that was
	 * converted for encryption.
	 */
	private String prepareRevokePacketTwo( int statusCode )
	{
		String jsonObject = JsonManager.serializeSecondPacketRevokeInner( uuidListToSend, statusCode );
		
		if (jsonObject == null )
		{
			// The caller treats null as "send nothing".
			return null;
		}

		byte[] byteArraySHA256Inner = Crypto.getSHA256_32( jsonObject.getBytes() );
		String stringSHA256Inner    = Util.byteArrayToHexString( byteArraySHA256Inner, false );

		String iv = Util.randomString( 16 );
		byte[] vb = Crypto.encryptCBC( revokeCommKey, jsonObject.getBytes(),
				Util.hexStringToByteArray( iv), "/ISO10126Padding" );

		String iis    = ArcblueSPref.getAccessToken(ctx);
		String encStr = Base64.encodeToString( vb, Base64.DEFAULT );
		
		return JsonManager.serializeSecondPacketRevokeOuter( iis, encStr, stringSHA256Inner, iv );
		
	}

	/**
	 * Built like packet two, but it carries the UUIDs received in the second reply.
	 */
	private String prepareRevokePacketThree( int statusCode )
	{		
		String jsonObject = JsonManager.serializeThirdPacketRevokeInner( uuidList, statusCode );
		
		byte[] byteArraySHA256Inner = Crypto.getSHA256_32( jsonObject.getBytes() );
		String stringSHA256Inner    = Util.byteArrayToHexString( byteArraySHA256Inner, false );
		
		String iv = Util.randomString(16);
		byte[] vb = Crypto.encryptCBC( revokeCommKey, jsonObject.getBytes(),
				Util.hexStringToByteArray(iv), "/ISO10126Padding" );
				
		String iis = ArcblueSPref.getAccessToken( ctx );
		String encStr = Base64.encodeToString( vb, Base64.DEFAULT );
		
		return JsonManager.serializeThirdPacketRevokeOuter( iis, encStr, stringSHA256Inner, iv );
	}

	private List<String> getUUIDsString( String jsonBody )
	{
		return JsonManager.parseUUIDs(jsonBody);
	}

	/**
	 * Entry point. It must run on a thread with a Looper, because each task's Handler is created
	 * on the calling thread.
	 */
	void launchRevoke()
	{
		// A new DH object for each run, so every exchange derives its own key.
		dh = new DH();
		sendRequestToServer( STATE_REQUEST_1_SENT, OnlineStatusCode.OK);
		communicationState = STATE_REQUEST_1_SENT;
	}

	// Calculate the common secret key of the phone.
	private void calculateSharedKey( String response )
	{
		// The server's hex public key goes into dh to produce the shared secret. That secret is
		// hashed, and only the first 16 bytes of the hash become revokeCommKey.
		String secretKey = JsonManager.parsePublicKey(response);
		byte[] sharedKey = dh.computeSharedKey( Util.hexStringToByteArray( secretKey ) );
		byte[] arrayHash = Crypto.getSHA256_32( sharedKey );
		System.arraycopy( arrayHash, 0, revokeCommKey, 0, 16 );
	}

	private void endCurrentRevokeProcess()
	{
		// Only notifies the subject. State, step and counters are left as they are.
		OnRevokeSubject.onPartRevokeEnd( ctx );
	}

	/**
	 * param[0] is the full URL and param[1] the request number as text. The body comes back to
	 * onPostExecute, with null signalling failure.
	 */
	private class revokeURLHitter extends AsyncTask< String, Integer, String>
	{
		/**
		 * Created with the task, so retryRun runs on the thread that constructed it.
		 */
		Handler retryHand = new Handler();

		Runnable retryRun = new Runnable()
		{
			@Override
			public void run()
			{
				// step holds the request number (1, 2 or 3), only the third request is retried
				int step2check = step;

				// step is read when the delay expires, not when the retry was scheduled.
				switch (step2check)
				{
					case 1:
						break;

					case 2:
						break;

					case 3:
						// Starts a new task with the saved payload, so a failure loops back
						// through onPostExecute and the retry counter.
						sendRevokeRequest3( parameterRequest );
						break;

					default:
						break;
				}

			}
		};

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected String doInBackground( String... param)
		{
			// When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// this value is not delivered.
			if (isCancelled())
			{
				return "";
			}

			if (param == null || param.length == 0)
			{
				return "";
			}

			String url = param[0];
			// Set before the request so onPostExecute knows which request failed.
			step = Integer.valueOf(param[1]);

			// A malformed URL or an I/O error becomes null, which onPostExecute treats as a failed
			// request.
			try {
				URL toBeAnalyzed = new URL(url);
				return downloadUrl( toBeAnalyzed );
			} catch (Exception e) {
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);

		}

		@Override
		protected void onPostExecute( String serverResponse)
		{
			// Runs on the main thread, so calls into the state machine are serialized with the
			// Handler retries.
			super.onPostExecute(null);

			if (serverResponse != null)
			{
				onServerResponseReceived(serverResponse);
			}
			else
			{
				// Failures of requests one and two end the exchange at once, with no retry.
				if ( step == 3 )
				{
					retryCounter++;
					if (retryCounter < RETRIES)
					{
						retryHand.postDelayed( retryRun, RETRY_DELAY );
						return;
					}
					else
					{
						// After the last failure, the counters reset and the UI is refreshed even
						// though packet three never got through. The process then ends.
						retryCounter = 0;
						step = 0;
						OnVcardOnlineEventSubject.OnUIUpdated( ctx );
					}
				}

				endCurrentRevokeProcess();
			}
		}

		@Override
		protected void onCancelled()
		{

		}

		/**
		 * Opens an HTTPS or HTTP connection based on the URL's scheme and sends a GET request. It
		 * returns the body, capped at 100000 characters, or null on a non-200 status.
		 */
		private String downloadUrl(URL currentURL) throws IOException
		{
			InputStream inputStream 		= null;
			String 		dataReadFromServer = null;
			HttpURLConnection urlConnection = null;

			if (currentURL.getProtocol().toLowerCase().equals(HTTPS)) 
			{
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) currentURL.openConnection();

				// Pinning is set up only when SDK_INT is 23 or lower. On later versions the
				// connection keeps its default socket factory.
				if ( Build.VERSION.SDK_INT <= 23 )
				{
					pinCertificate( httpsURLConnection );
				}

				urlConnection = httpsURLConnection;
			} 
			else 
			{
				urlConnection = (HttpURLConnection) currentURL.openConnection();
			}

			try 
			{
				urlConnection.setReadTimeout( READ_TIMEOUT );
				urlConnection.setConnectTimeout( CONNECTION_TIMEOUT );
				urlConnection.setRequestMethod( REQUEST_METHOD );
				urlConnection.setDoInput(true);

				urlConnection.connect();

				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) 
				{
					// The finally block still runs on this return, so the connection is
					// disconnected.
					return null;
				}

				inputStream = urlConnection.getInputStream();

				if (inputStream != null)
				{
					dataReadFromServer = readStream(inputStream, 100000);
				}

			} catch (Exception e) {
				// Exceptions are printed and swallowed, which leaves the result null.
				e.printStackTrace();
			}
			finally
			{
				if (inputStream != null)
				{
					// An IOException from close propagates to doInBackground, which turns it into
					// null.
					inputStream.close();
				}

				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}

			return dataReadFromServer;
		}

		/**
		 * Installs a trust manager that first applies the platform's default checks, then requires
		 * the leaf certificate's encoded public key to match a fixed hex value.
		 */
		private void pinCertificate( HttpsURLConnection connection )
		{
			/* Pinning the certificate */
			final X509TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
						// Initializing with a null KeyStore makes the factory use the system's
						// default CA store.
						tmf.init((KeyStore) null);
						final TrustManager[] tms = tmf.getTrustManagers();
						for (final TrustManager t : tms) {
							((X509TrustManager) t).checkServerTrusted(chain, authType);
						}
					} catch (final Exception e) {
						// Any failure in the default checks is rethrown as a CertificateException,
						// which aborts the TLS handshake.
						throw new CertificateException(e);
					}

					RSAPublicKey 	key 			= (RSAPublicKey) chain[0].getPublicKey();
					// DER SubjectPublicKeyInfo begins with the SEQUENCE tag 0x30, so base-16
					// output loses no leading zero and is exactly twice the byte count.
					BigInteger 		bi 				= new BigInteger(1,key.getEncoded());
					String 			encodedKeyHex 	= bi.toString(16);

					// The comparison ignores case because BigInteger.toString(16) emits lowercase
					// digits.
					if (!"30820122300d06092a864886f70d01010105000382010f003082010a0282010100c04bd0940c1074b1e415e36552dd94db637562bbc292fa3e1cce4ba4f182f2112ca94e02db8e4406b60bf2ffb61fc7b23563d1a03723daa2478fc378d3483db59f7f61242e7a2677c48bc4c34e3de211eeccfe82a37cbd69e3375c81b74aeb391bdb2e836a551ba8d1558a3184ee738ef41344c2196f0e56e54c6708aa9e7235896105a66dafb15b3fa79ccaeda41a19675c3ef1592d8698ed395718c8037e411e6eeb75986cf1d556f2d71dde98e21a7d919a508bce96a77c018fb7000a75f6e3ca58284fdcc2ced1c6bab141dfcc9252d3534de2b125b29fee903592be8c6660a73321f6cf8c0866fe49fdf6253e313c4a781f29fedba7e21117bcb5af7c550203010001".equalsIgnoreCase(encodedKeyHex))
					{
						throw new CertificateException("Exception: Certificate not recognized");
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					// Returns an empty array.
					return new X509Certificate[0];
				}
			};
			try {
				// The context holds only the pinning trust manager. If setup fails, the exception
				// is printed and the connection keeps its existing socket factory.
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[]{tm}, new SecureRandom());
				connection.setSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Fills a char buffer until it holds contentLength characters or read returns -1. For
		 * example, reads of 40 and 25 followed by -1 give readSize 0, then 40, then 65, and the
		 * loop exits before -1 is added, yielding 65 characters.
		 */
		private String readStream(InputStream is, int contentLength) throws IOException 
		{
			InputStreamReader reader   = new InputStreamReader(is, CHARSET_UTF8);
			char[] rawBuff 	= new char[contentLength];
			int 	 readSize =  0;
			int     curReadSize = 0;

			String receivedString = null;

			while (readSize < contentLength && curReadSize != -1)
			{
				readSize += curReadSize;
				int percentageRcvd = (readSize*100) / contentLength;
				// Each read is limited to the space left, so readSize never exceeds contentLength
				// and extra data is left unread.
				curReadSize = reader.read(rawBuff, readSize, rawBuff.length - readSize);
			}

			if (readSize != -1)
			{
				int lengthOfStringReceived = Math.min( readSize, contentLength);
				receivedString = new String(rawBuff, 0, lengthOfStringReceived);
			}

			return receivedString;
		}
	}

	/**
	 * Computes eight indices with Util.getValueForColor and appends the entry of
	 * Util.getAlphabetArray() that each index selects. The loop bound must equal the number of
	 * slots filled, because unset slots stay 0.
	 */
	private static String buildSchemeName()
	{
		int[] split = new int[100];
		split[0] = (Util.getValueForColor(60) * 8) + 1;
		split[1] = (Util.getValueForColor(24) * 11) + 1;
		split[2] = (Util.getValueForColor(24) * 11) + 1;
		split[3] = (Util.getValueForColor(14) * 10) + 1;
		split[4] = (Util.getValueForColor(102) * 11);
		split[5] = (Util.getValueForColor(20) * 17) + 3;
		split[6] = (Util.getValueForColor(31) * 18) + 4;

		split[7] = (Util.getValueForColor(31) * 18) + 4;
		StringBuilder sb = new StringBuilder( 100 );

		int i = 0;
		while(i < 8)
		{
			sb.append( Util.getAlphabetArray()[split[i]] );
			i++;
		}

		return sb.toString();
	}

	/**
	 * Same technique as buildSchemeName, with 54 indices appended after the domain for the first
	 * request.
	 */
	private static String buildRevokeLink1()
	{
		int[] uri = new int[100];
		uri[0] = (Util.getValueForColor(31) * 18) + 4;
		uri[1] = (Util.getValueForColor(99) * 6) + 2;
		uri[2] = (Util.getValueForColor(14) * 10) + 1;
		uri[3] = (Util.getValueForColor(94) * 8) + 2;
		uri[4] = (Util.getValueForColor(31) * 18) + 4;
		uri[5] = (Util.getValueForColor(42) * 4) + 2;
		uri[6] = (Util.getValueForColor(30) * 1) - 1;
		uri[7] = (Util.getValueForColor(60) * 2) + 2;
		uri[8] = (Util.getValueForColor(16) * 4) + 1;
		uri[9] = (Util.getValueForColor(140) * 7) + 2;
		uri[10] = (Util.getValueForColor(87) * 12) - 1;
		uri[11] = (Util.getValueForColor(42) * 10);
		uri[12] = (Util.getValueForColor(18) * 9);
		uri[13] = (Util.getValueForColor(140) * 7) + 2;
		uri[14] = (Util.getValueForColor(36) * 1) - 2;
		uri[15] = (Util.getValueForColor(99) * 6) + 2;
		uri[16] = (Util.getValueForColor(109) * 11) - 1;
		uri[17] = (Util.getValueForColor(100) * 7) + 1;
		uri[18] = (Util.getValueForColor(102) * 11);
		uri[19] = (Util.getValueForColor(31) * 18) + 4;
		uri[20] = (Util.getValueForColor(16) * 4) + 1;
		uri[21] = (Util.getValueForColor(140) * 7) + 2;
		uri[22] = (Util.getValueForColor(87) * 12) - 1;
		uri[23] = (Util.getValueForColor(42) * 10);
		uri[24] = (Util.getValueForColor(18) * 9);
		uri[25] = (Util.getValueForColor(140) * 7) + 2;
		uri[26] = (Util.getValueForColor(42) * 4) + 2;
		uri[27] = (Util.getValueForColor(30) * 1) - 1;
		uri[28] = (Util.getValueForColor(60) * 2) + 2;
		uri[29] = Util.getValueForColor(52) + 1;
		uri[30] = (Util.getValueForColor(94) * 8) + 2;
		uri[31] = (Util.getValueForColor(109) * 11) - 1;
		uri[32] = (Util.getValueForColor(102) * 11);
		uri[33] = (Util.getValueForColor(24) * 11) + 1;
		uri[34] = (Util.getValueForColor(31) * 18) + 4;
		uri[35] = (Util.getValueForColor(30) * 14) + 1;
		uri[36] = (Util.getValueForColor(26) * 8) - 1;
		uri[37] = (Util.getValueForColor(94) * 8) + 2;
		uri[38] = (Util.getValueForColor(109) * 11) - 1;
		uri[39] = (Util.getValueForColor(102) * 11);
		uri[40] = (Util.getValueForColor(24) * 11) + 1;
		uri[41] = (Util.getValueForColor(36) * 1) - 2;
		uri[42] = (Util.getValueForColor(94) * 9) + 1;
		uri[43] = (Util.getValueForColor(94) * 8) + 2;
		uri[44] = (Util.getValueForColor(140) * 7) + 2;
		uri[45] = (Util.getValueForColor(72) * 10) - 1;
		uri[46] = (Util.getValueForColor(24) * 11) + 1;
		uri[47] = (Util.getValueForColor(16) * 3) + 3;
		uri[48] = (Util.getValueForColor(99) * 6) + 2;
		uri[49] = (Util.getValueForColor(100) * 7);
		uri[50] = (Util.getValueForColor(18) * 9);
		uri[51] = (Util.getValueForColor(140) * 7) + 2;
		uri[52] = (Util.getValueForColor(24) * 11) + 1;
		uri[53] = (Util.getValueForColor(54) * 18) + 2;

		StringBuilder sb = new StringBuilder( 100 );

		int i = 0;
		// The bound 54 matches the filled slots uri[0] to uri[53].
		while(i < 54)
		{
			sb.append( Util.getAlphabetArray()[uri[i]] );
			i++;
		}

		return sb.toString();
	}

	/**
	 * Same technique, with 61 indices forming the path for the second request.
	 */
	private static String buildRevokeLink2()
	{
		int[] url = new int[100];
		url[0] = (Util.getValueForColor(31) * 18) + 4;
		url[1] = (Util.getValueForColor(99) * 6) + 2;
		url[2] = (Util.getValueForColor(14) * 10) + 1;
		url[3] = (Util.getValueForColor(94) * 8) + 2;
		url[4] = (Util.getValueForColor(31) * 18) + 4;
		url[5] = (Util.getValueForColor(42) * 4) + 2;
		url[6] = (Util.getValueForColor(30) * 1) - 1;
		url[7] = (Util.getValueForColor(60) * 2) + 2;
		url[8] = (Util.getValueForColor(16) * 4) + 1;
		url[9] = (Util.getValueForColor(140) * 7) + 2;
		url[10] = (Util.getValueForColor(87) * 12) - 1;
		url[11] = (Util.getValueForColor(42) * 10);
		url[12] = (Util.getValueForColor(18) * 9);
		url[13] = (Util.getValueForColor(140) * 7) + 2;
		url[14] = (Util.getValueForColor(36) * 1) - 2;
		url[15] = (Util.getValueForColor(99) * 6) + 2;
		url[16] = (Util.getValueForColor(109) * 11) - 1;
		url[17] = (Util.getValueForColor(100) * 7) + 1;
		url[18] = (Util.getValueForColor(102) * 11);
		url[19] = (Util.getValueForColor(31) * 18) + 4;
		url[20] = Util.getValueForColor(52) + 2;
		url[21] = (Util.getValueForColor(140) * 7) + 2;
		url[22] = (Util.getValueForColor(24) * 11) + 1;
		url[23] = (Util.getValueForColor(42) * 4) + 2;
		url[24] = (Util.getValueForColor(30) * 1) - 1;
		url[25] = (Util.getValueForColor(60) * 2) + 2;
		url[26] = (Util.getValueForColor(16) * 4) + 1;
		url[27] = (Util.getValueForColor(140) * 7) + 2;
		url[28] = (Util.getValueForColor(87) * 12) - 1;
		url[29] = (Util.getValueForColor(42) * 10);
		url[30] = (Util.getValueForColor(18) * 9);
		url[31] = (Util.getValueForColor(140) * 7) + 2;
		url[32] = (Util.getValueForColor(36) * 1) - 2;
		url[33] = (Util.getValueForColor(99) * 6) + 2;
		url[34] = (Util.getValueForColor(109) * 11) - 1;
		url[35] = (Util.getValueForColor(100) * 7) + 1;
		url[36] = (Util.getValueForColor(10) * 2) + 3;
		url[37] = (Util.getValueForColor(94) * 8) + 2;
		url[38] = (Util.getValueForColor(102) * 11);
		url[39] = (Util.getValueForColor(24) * 11) + 1;
		url[40] = (Util.getValueForColor(31) * 18) + 4;
		url[41] = (Util.getValueForColor(30) * 14) + 1;
		url[42] = (Util.getValueForColor(102) * 11);
		url[43] = (Util.getValueForColor(140) * 7) + 2;
		url[44] = (Util.getValueForColor(100) * 7);
		url[45] = (Util.getValueForColor(42) * 10);
		url[46] = (Util.getValueForColor(72) * 10) - 1;
		url[47] = (Util.getValueForColor(100) * 7) + 1;
		url[48] = (Util.getValueForColor(36) * 1) - 2;
		url[49] = (Util.getValueForColor(94) * 9) + 1;
		url[50] = (Util.getValueForColor(94) * 8) + 2;
		url[51] = (Util.getValueForColor(140) * 7) + 2;
		url[52] = (Util.getValueForColor(72) * 10) - 1;
		url[53] = (Util.getValueForColor(24) * 11) + 1;
		url[54] = (Util.getValueForColor(16) * 3) + 3;
		url[55] = (Util.getValueForColor(99) * 6) + 2;
		url[56] = (Util.getValueForColor(100) * 7);
		url[57] = (Util.getValueForColor(18) * 9);
		url[58] = (Util.getValueForColor(140) * 7) + 2;
		url[59] = (Util.getValueForColor(24) * 11) + 1;
		url[60] = (Util.getValueForColor(54) * 18) + 2;

		StringBuilder sb = new StringBuilder( 100 );

		int i = 0;
		// The bound 61 matches url[0] to url[60]. The array holds 100 slots, so a longer path
		// would need a larger array.
		while(i < 61)
		{
			sb.append( Util.getAlphabetArray()[url[i]] );
			i++;
		}

		return sb.toString();
	}

	/**
	 * Same technique, with 65 indices forming the path for the third request, which is also the
	 * one retried.
	 */
	private static String buildRevokeLink3()
	{
		int[] url = new int[100];
		url[0] = (Util.getValueForColor(31) * 18) + 4;
		url[1] = (Util.getValueForColor(99) * 6) + 2;
		url[2] = (Util.getValueForColor(14) * 10) + 1;
		url[3] = (Util.getValueForColor(94) * 8) + 2;
		url[4] = (Util.getValueForColor(31) * 18) + 4;
		url[5] = (Util.getValueForColor(42) * 4) + 2;
		url[6] = (Util.getValueForColor(30) * 1) - 1;
		url[7] = (Util.getValueForColor(60) * 2) + 2;
		url[8] = (Util.getValueForColor(16) * 4) + 1;
		url[9] = (Util.getValueForColor(140) * 7) + 2;
		url[10] = (Util.getValueForColor(87) * 12) - 1;
		url[11] = (Util.getValueForColor(42) * 10);
		url[12] = (Util.getValueForColor(18) * 9);
		url[13] = (Util.getValueForColor(140) * 7) + 2;
		url[14] = (Util.getValueForColor(36) * 1) - 2;
		url[15] = (Util.getValueForColor(99) * 6) + 2;
		url[16] = (Util.getValueForColor(109) * 11) - 1;
		url[17] = (Util.getValueForColor(100) * 7) + 1;
		url[18] = (Util.getValueForColor(102) * 11);
		url[19] = (Util.getValueForColor(31) * 18) + 4;
		url[20] = (Util.getValueForColor(16) * 4) + 1;
		url[21] = (Util.getValueForColor(140) * 7) + 2;
		url[22] = (Util.getValueForColor(87) * 12) - 1;
		url[23] = (Util.getValueForColor(42) * 10);
		url[24] = (Util.getValueForColor(18) * 9);
		url[25] = (Util.getValueForColor(140) * 7) + 2;
		url[26] = (Util.getValueForColor(42) * 4) + 2;
		url[27] = (Util.getValueForColor(30) * 1) - 1;
		url[28] = (Util.getValueForColor(60) * 2) + 2;
		url[29] = (Util.getValueForColor(36) * 1) - 2;
		url[30] = (Util.getValueForColor(99) * 6) + 2;
		url[31] = (Util.getValueForColor(109) * 11) - 1;
		url[32] = (Util.getValueForColor(100) * 7) + 1;
		url[33] = (Util.getValueForColor(36) * 1) - 2;
		url[34] = (Util.getValueForColor(42) * 10);
		url[35] = (Util.getValueForColor(72) * 10) - 1;
		url[36] = (Util.getValueForColor(26) * 8) - 1;
		url[37] = (Util.getValueForColor(94) * 8) + 2;
		url[38] = (Util.getValueForColor(109) * 11) - 1;
		url[39] = (Util.getValueForColor(24) * 10) - 2;
		url[40] = (Util.getValueForColor(99) * 6) + 2;
		url[41] = (Util.getValueForColor(24) * 11) + 1;
		url[42] = (Util.getValueForColor(94) * 8) + 2;
		url[43] = (Util.getValueForColor(42) * 10);
		url[44] = (Util.getValueForColor(72) * 10) - 1;
		url[45] = (Util.getValueForColor(31) * 18) + 4;
		url[46] = (Util.getValueForColor(30) * 14) + 1;
		url[47] = (Util.getValueForColor(24) * 11) + 1;
		url[48] = (Util.getValueForColor(60) * 8) + 1;
		url[49] = (Util.getValueForColor(94) * 8) + 2;
		url[50] = (Util.getValueForColor(109) * 11) - 1;
		url[51] = (Util.getValueForColor(100) * 7) + 1;
		url[52] = (Util.getValueForColor(36) * 1) - 2;
		url[53] = (Util.getValueForColor(94) * 9) + 1;
		url[54] = (Util.getValueForColor(94) * 8) + 2;
		url[55] = (Util.getValueForColor(140) * 7) + 2;
		url[56] = (Util.getValueForColor(72) * 10) - 1;
		url[57] = (Util.getValueForColor(24) * 11) + 1;
		url[58] = (Util.getValueForColor(16) * 3) + 3;
		url[59] = (Util.getValueForColor(99) * 6) + 2;
		url[60] = (Util.getValueForColor(100) * 7);
		url[61] = (Util.getValueForColor(18) * 9);
		url[62] = (Util.getValueForColor(140) * 7) + 2;
		url[63] = (Util.getValueForColor(24) * 11) + 1;
		url[64] = (Util.getValueForColor(54) * 18) + 2;

		StringBuilder sb = new StringBuilder( 100 );

		int i = 0;
		// The bound 65 matches url[0] to url[64].
		while(i < 65)
		{
			sb.append( Util.getAlphabetArray()[url[i]] );
			i++;
		}

		return sb.toString();
	}

}
