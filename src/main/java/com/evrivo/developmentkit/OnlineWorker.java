/*
 * Sends GET requests on an AsyncTask to one of three fixed server paths and hands the response
 * text to the stored callback, retrying failures and finally reporting a server-side error. The
 * constructor stores the callback, context and host in static fields, so it must run before any
 * sendRequest call. Each send method then joins the scheme, host, path and parameter string and
 * starts a new URLHitter. Static state is shared across every task: parameterJSON and step record
 * the last request so a delayed retry can resend it, and retryCounter counts consecutive null
 * results. The scheme and the three paths are built once at class initialization from index
 * arithmetic over Util's alphabet table. On API level 23 and lower, an HTTPS connection gets its
 * own trust manager that runs the system trust check and then compares the leaf key with a stored
 * value.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final public class OnlineWorker {

    /**
     * Compared with the lower-cased URL protocol in downloadUrl to decide whether the connection
     * is HTTPS and may need the pinning step.
     */
    private final static String HTTPS = "https";
    /**
     * Set only by the constructor; passed to OnVcardDownloadEnd when retries run out.
     */
    private static Context ctx;
    /**
     * Set only by the constructor and given to each new task as its callback, so a send method
     * called before any OnlineWorker exists hands the task a null callback, which fails when a
     * result arrives.
     */
    private static OnlineCommunicator onLineComm;
    private static final String REQUEST_METHOD = "GET";
    /**
     * Timeouts are in milliseconds, as setReadTimeout and setConnectTimeout take them: 30 s to
     * wait for data and 15 s to connect.
     */
    private static final int READ_TIMEOUT = 30000;
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Last parameter string sent. retryRunnable resends it, so a send by another caller before a
     * pending retry fires changes what that retry sends.
     */
    private static String parameterJSON;
    /**
     * Counts consecutive null results across all tasks. It is reset to 0 on any non-null result
     * and when retries give up.
     */
    private static int retryCounter;
    /**
     * Set from params[1] in doInBackground on the worker thread and read by retryRunnable to
     * choose which send method to repeat; holds ONE, TWO or THREE.
     */
    private static String step;
    /**
     * The counter is incremented and then tested with retryCounter < RETRIES, so a request is
     * tried at most five times in a row: failures one to four schedule a retry, and the fifth
     * gives up.
     */
    private static final int RETRIES = 5;
    /**
     * Milliseconds between a failed attempt and its resend.
     */
    private static final long RETRY_DELAY = 3000;
    private static String hostName;
    /**
     * Step tags passed as the second execute argument and matched by the switch in retryRunnable.
     */
    private static final String ONE = "1";
    private static final String TWO = "2";
    private static final String THREE = "3";

    /**
     * Stores its arguments in static fields rather than on the instance, so constructing a second
     * OnlineWorker replaces the callback, context and host used by every later request, including
     * pending retries.
     */
    OnlineWorker(OnlineCommunicator onLineCommunicator, Context context, String hostNameString) {
        onLineComm = onLineCommunicator;
        ctx = context;
        hostName = hostNameString;
    }

    /**
     * Records the parameter string for retries and starts a new task on the first path. The
     * parameter string is appended directly after the path.
     */
    static void sendRequestOne(String parameterJSONString) {
        parameterJSON = parameterJSONString;
        new URLHitter(onLineComm).execute(schemeName + hostName + baseURL_1 + parameterJSON, ONE);
    }

    /**
     * Works like sendRequestOne but uses the second path and step TWO.
     */
    static void sendRequestTwo(String parameterJSONString) {
        parameterJSON = parameterJSONString;
        new URLHitter(onLineComm).execute(schemeName + hostName + baseURL_2 + parameterJSON, TWO);
    }

    /**
     * Works like sendRequestOne but uses the third path and step THREE.
     */
    static void sendRequestThree(String parameterJSONString) {
        parameterJSON = parameterJSONString;
        new URLHitter(onLineComm).execute(schemeName + hostName + baseURL_3 + parameterJSON, THREE);
    }

    /**
     * Computed once during class initialization, in textual order with the other derived strings.
     * An index outside the alphabet array throws there and fails initialization of the whole
     * class.
     */
    private final static String baseURL_1 = getBaseURL_1_name();

    // Builds the path from computed indexes into the alphabet table.
    private static String getBaseURL_1_name() {
        // Sized for 100 entries but only the first 49 are filled. Unfilled entries stay 0, so the
        // loop bound below must equal the number of assigned entries or alphabetArray[0] would be
        // appended.
        int[] nameCharacterIndexes = new int[100];

        // Each entry below maps a value from Util.getValueForColor through a multiply and an
        // offset to an index into this array.
        char[] alphabetArray = Util.getAlphabetArray();
        nameCharacterIndexes[0] = Util.getValueForColor(54)*18+4;
        nameCharacterIndexes[1] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[2] = Util.getValueForColor(14)*10+1;
        nameCharacterIndexes[3] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[4] = Util.getValueForColor(54)*18+4;
        nameCharacterIndexes[5] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[6] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[7] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[8] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[9] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[10] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[11] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[12] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[13] = Util.getValueForColor(54)*18+4;
        nameCharacterIndexes[14] = Util.getValueForColor(52)+2;
        nameCharacterIndexes[15] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[16] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[17] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[18] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[19] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[20] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[21] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[22] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[23] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[24] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[25] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[26] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[27] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[28] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[29] = Util.getValueForColor(54)*18+4;
        nameCharacterIndexes[30] = Util.getValueForColor(30)*14+1;
        nameCharacterIndexes[31] = Util.getValueForColor(26)*8-1;
        nameCharacterIndexes[32] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[33] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[34] = Util.getValueForColor(102)*11;
        nameCharacterIndexes[35] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[36] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[37] = Util.getValueForColor(94)*9+1;
        nameCharacterIndexes[38] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[39] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[40] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[41] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[42] = Util.getValueForColor(16)*3+3;
        nameCharacterIndexes[43] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[44] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[45] = Util.getValueForColor(18)*9;
        nameCharacterIndexes[46] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[47] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[48] = Util.getValueForColor(54)*18+2;


        StringBuilder nameStringBuilder = new StringBuilder(100);

        // The bound 49 matches entries 0 to 48 above, so adding or removing an entry means
        // changing it too.
        for(int i = 0; i < 49; i++) {
            nameStringBuilder.append(alphabetArray[nameCharacterIndexes[i]]);
        }

        return nameStringBuilder.toString();
    }

    private final static String baseURL_2 = getBaseURL_2_name();

    // Builds the path from computed indexes into the alphabet table.
    private static String getBaseURL_2_name() {
        // Only the first 71 of the 100 slots are assigned below.
        int[] nameCharacterIndexes = new int[100];

        char[] alphabetArray = Util.getAlphabetArray();
        nameCharacterIndexes[0] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[1] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[2] = Util.getValueForColor(14)*10+1;
        nameCharacterIndexes[3] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[4] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[5] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[6] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[7] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[8] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[9] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[10] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[11] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[12] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[13] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[14] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[15] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[16] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[17] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[18] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[19] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[20] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[21] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[22] = Util.getValueForColor(48)*12-2;
        nameCharacterIndexes[23] = Util.getValueForColor(102)*11;
        nameCharacterIndexes[24] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[25] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[26] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[27] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[28] = Util.getValueForColor(26)*8-1;
        nameCharacterIndexes[29] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[30] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[31] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[32] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[33] = Util.getValueForColor(17)*12;
        nameCharacterIndexes[34] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[35] = Util.getValueForColor(94)*9+1;
        nameCharacterIndexes[36] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[37] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[38] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[39] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[40] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[41] = Util.getValueForColor(56)*8;
        nameCharacterIndexes[42] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[43] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[44] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[45] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[46] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[47] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[48] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[49] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[50] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[51] = Util.getValueForColor(30)*14+1;
        nameCharacterIndexes[52] = Util.getValueForColor(102)*11;
        nameCharacterIndexes[53] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[54] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[55] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[56] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[57] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[58] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[59] = Util.getValueForColor(94)*9+1;
        nameCharacterIndexes[60] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[61] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[62] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[63] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[64] = Util.getValueForColor(16)*3+3;
        nameCharacterIndexes[65] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[66] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[67] = Util.getValueForColor(18)*9;
        nameCharacterIndexes[68] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[69] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[70] = Util.getValueForColor(54)*18+2;

        StringBuilder nameStringBuilder = new StringBuilder(100);

        // The bound 71 matches entries 0 to 70 above.
        for(int i = 0; i < 71; i++) {
            nameStringBuilder.append(alphabetArray[nameCharacterIndexes[i]]);
        }

        return nameStringBuilder.toString();
    }

    private final static String baseURL_3 = getBaseURL_3_name();

    // Builds the path from computed indexes into the alphabet table.
    private static String getBaseURL_3_name() {
        // Only the first 68 of the 100 slots are assigned below.
        int[] nameCharacterIndexes = new int[100];

        char[] alphabetArray = Util.getAlphabetArray();
        nameCharacterIndexes[0] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[1] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[2] = Util.getValueForColor(14)*10+1;
        nameCharacterIndexes[3] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[4] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[5] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[6] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[7] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[8] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[9] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[10] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[11] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[12] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[13] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[14] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[15] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[16] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[17] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[18] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[19] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[20] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[21] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[22] = Util.getValueForColor(48)*12-2;
        nameCharacterIndexes[23] = Util.getValueForColor(102)*11;
        nameCharacterIndexes[24] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[25] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[26] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[27] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[28] = Util.getValueForColor(26)*8-1;
        nameCharacterIndexes[29] = Util.getValueForColor(42)*10;
        nameCharacterIndexes[30] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[31] = Util.getValueForColor(117)*1-4;
        nameCharacterIndexes[32] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[33] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[34] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[35] = Util.getValueForColor(87)*12-1;
        nameCharacterIndexes[36] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[37] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[38] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[39] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[40] = Util.getValueForColor(42)*4+2;
        nameCharacterIndexes[41] = Util.getValueForColor(30)*1-1;
        nameCharacterIndexes[42] = Util.getValueForColor(60)*2+2;
        nameCharacterIndexes[43] = Util.getValueForColor(45)*5+1;
        nameCharacterIndexes[44] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[45] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[46] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[47] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[48] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[49] = Util.getValueForColor(30)*14+1;
        nameCharacterIndexes[50] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[51] = Util.getValueForColor(60)*8+1;
        nameCharacterIndexes[52] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[53] = Util.getValueForColor(109)*11-1;
        nameCharacterIndexes[54] = Util.getValueForColor(100)*7+1;
        nameCharacterIndexes[55] = Util.getValueForColor(36)*1-2;
        nameCharacterIndexes[56] = Util.getValueForColor(94)*9+1;
        nameCharacterIndexes[57] = Util.getValueForColor(94)*8+2;
        nameCharacterIndexes[58] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[59] = Util.getValueForColor(72)*10-1;
        nameCharacterIndexes[60] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[61] = Util.getValueForColor(16)*3+3;
        nameCharacterIndexes[62] = Util.getValueForColor(99)*6+2;
        nameCharacterIndexes[63] = Util.getValueForColor(100)*7;
        nameCharacterIndexes[64] = Util.getValueForColor(18)*9;
        nameCharacterIndexes[65] = Util.getValueForColor(140)*7+2;
        nameCharacterIndexes[66] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[67] = Util.getValueForColor(54)*18+2;


        StringBuilder nameStringBuilder = new StringBuilder(100);

        // The bound 68 matches entries 0 to 67 above.
        for(int i = 0; i < 68; i++) {
            nameStringBuilder.append(alphabetArray[nameCharacterIndexes[i]]);
        }

        return nameStringBuilder.toString();
    }

    /**
     * Used as the prefix before hostName in every send and computed once at class initialization,
     * like the paths.
     */
    private final static String schemeName = getSchemeName_name();

    // Builds the scheme prefix from computed indexes into the alphabet table.
    private static String getSchemeName_name() {
        // Only the first eight slots are assigned, matching the loop bound of 8.
        int[] nameCharacterIndexes = new int[100];

        char[] alphabetArray = Util.getAlphabetArray();
        nameCharacterIndexes[0] = Util.getValueForColor(60)*8+1;
        nameCharacterIndexes[1] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[2] = Util.getValueForColor(24)*11+1;
        nameCharacterIndexes[3] = Util.getValueForColor(14)*10+1;
        nameCharacterIndexes[4] = Util.getValueForColor(102)*11;
        nameCharacterIndexes[5] = Util.getValueForColor(20)*17+3;
        nameCharacterIndexes[6] = Util.getValueForColor(31)*18+4;
        nameCharacterIndexes[7] = Util.getValueForColor(31)*18+4;

        StringBuilder nameStringBuilder = new StringBuilder(100);

        for(int i = 0; i < 8; i++) {
            nameStringBuilder.append(alphabetArray[nameCharacterIndexes[i]]);
        }

        return nameStringBuilder.toString();
    }

    /**
     * Runs one request. doInBackground fetches the URL on a worker thread, and onPostExecute on
     * the main thread either delivers the text or schedules a retry through retryHandler.
     */
    private static class URLHitter extends AsyncTask<String, Integer, String> {
        /**
         * Receives successful responses; the give-up path uses the static onLineComm instead.
         */
        private OnOnlineComm serverCallback;

        private URLHitter(OnlineCommunicator onlineCommunicator) {
            serverCallback = onlineCommunicator;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String stringUrl;
            // Checked only once, before the request starts, so a later cancel does not stop the
            // download. A cancelled task gets onCancelled instead of onPostExecute. A task that is
            // not cancelled but has no params returns the empty string, which onPostExecute treats
            // as a success.
            if(!isCancelled() && params != null && params.length > 0) {
                stringUrl = params[0];
                // Stored in the shared static field so that retryRunnable, created with the task,
                // reads the step when it fires.
                step = params[1];
                try {
                    // A malformed URL or an exception thrown before the connection's try block
                    // ends up here and yields null, a failure that is retried.
                    URL url = new URL(stringUrl);
                    return downloadUrl(url);
                } catch(Exception e) {
                    return null;
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(null);

            // Only a null result counts as failure, including the one doInBackground returns
            // when the URL or connection throws. Any other string is delivered to the callback
            // and resets the counter.
            if(result != null) {
                serverCallback.onServerResponseReceived(result);
                // Reset after delivery, so the next failure starts a fresh run of five attempts.
                retryCounter = 0;
            } else {
                retryCounter++;
                if(retryCounter < RETRIES) {
                    // The resend goes through a send method and builds a new task; this task ends
                    // here.
                    retryHandler.postDelayed(retryRunnable, RETRY_DELAY);
                } else {
                    // Reached after the fifth consecutive failure. deleteCorruptVcard is called,
                    // the counter and the online-communication flag are cleared, and listeners get
                    // a download end with ERR_SERVER_SIDE.
                    onLineComm.deleteCorruptVcard();
                    retryCounter = 0;

                    OnlineCommunicator.setIsDoingOnlineComm(false);

                    OnVcardOnlineEventSubject.OnVcardDownloadEnd(ctx, OnlineStatusCode.ERR_SERVER_SIDE);
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * new Handler() binds to the Looper of the thread that constructs the task, which is the
         * thread that called the send method. The retry runs on that thread, and the thread must
         * have a Looper.
         */
        Handler retryHandler = new Handler();
        Runnable retryRunnable = new Runnable() {
            @Override
            public void run() {
                // step was set by doInBackground before any null result could occur, so it is
                // non-null here. The default case ignores unknown tags.
                switch(step) {
                    case ONE:
                        sendRequestOne(parameterJSON);
                        break;
                    case TWO:
                        sendRequestTwo(parameterJSON);
                        break;
                    case THREE:
                        sendRequestThree(parameterJSON);
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Returns the body text of a 200 response, or null for any other status or for an
         * exception inside the try block. IOExceptions from opening the connection or closing the
         * stream propagate to doInBackground, which also turns them into null.
         */
        private String downloadUrl(URL url) throws IOException {
            InputStream inputStream = null;
            String result = null;
            HttpURLConnection urlConnection = null;

            // The protocol is lower-cased before the comparison, so a scheme written in any case
            // takes the HTTPS branch.
            if(url.getProtocol().toLowerCase().equals(HTTPS)) {
                urlConnection = (HttpsURLConnection)url.openConnection();
                // The pinning step applies only on API level 23 and lower. Later levels keep the
                // connection's default socket factory and trust.
                if(Build.VERSION.SDK_INT <= 23) {
                    pinCertificate((HttpsURLConnection)urlConnection);
                }
            } else {
                urlConnection = (HttpURLConnection)url.openConnection();
            }

            try {
                urlConnection.setReadTimeout(READ_TIMEOUT);
                urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                urlConnection.setRequestMethod(REQUEST_METHOD);
                urlConnection.setDoInput(true);
                urlConnection.connect();

                // Any status other than 200, including other 2xx codes, returns null here and so
                // counts as a failure. The finally block still runs and closes the connection.
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }

                inputStream = urlConnection.getInputStream();

                if(inputStream != null) {
                    // Caps the response at 5000 characters; readStream leaves anything beyond that
                    // unread.
                    final int MAXIMUM_RESPONSE_LENGTH = 5000;
                    result = readStream(inputStream, MAXIMUM_RESPONSE_LENGTH);
                }

            } catch(Exception e) {
                // Exceptions from connect, the status check or reading are printed and leave
                // result null, which onPostExecute retries. A handshake rejected by the pinning
                // step arrives here as well.
                e.printStackTrace();
            } finally {
                // Runs on every exit from the try block, including the early return for a non-200
                // status.
                if(inputStream != null) {
                    inputStream.close();
                }
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        /**
         * Replaces the connection's socket factory with one whose only trust manager first runs
         * the platform's default trust managers and then requires the leaf certificate's public
         * key to match a stored value. A server chain must pass both checks.
         */
        private void pinCertificate(HttpsURLConnection connection) {
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                // Accepts without checks; it would only be consulted when this side verifies a
                // client certificate.
                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    try {
                        // A factory initialized with a null KeyStore uses the platform's default
                        // trusted certificates. Every manager it returns must accept the chain,
                        // and any exception, checked or not, is rewrapped as CertificateException.
                        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                        tmf.init((KeyStore) null);
                        for (TrustManager trustManager : tmf.getTrustManagers()) {
                            ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                        }
                    } catch (Exception e) {
                        throw new CertificateException(e);
                    }

                    // Only the first certificate, the server's own, is compared. Its key is cast
                    // to RSAPublicKey, so this check expects an RSA key.
                    RSAPublicKey pubkey = (RSAPublicKey) chain[0].getPublicKey();
                    // getEncoded gives the DER-encoded key. Signum 1 makes BigInteger read the
                    // bytes as unsigned, and toString(16) gives lowercase hex without leading
                    // zeros.
                    String encoded = new BigInteger(1 /* positive */, pubkey.getEncoded()).toString(16);

                    final String knownPublicKey = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c04bd0940c1074b1e415e36552dd94db637562bbc292fa3e1cce4ba4f182f2112ca94e02db8e4406b60bf2ffb61fc7b23563d1a03723daa2478fc378d3483db59f7f61242e7a2677c48bc4c34e3de211eeccfe82a37cbd69e3375c81b74aeb391bdb2e836a551ba8d1558a3184ee738ef41344c2196f0e56e54c6708aa9e7235896105a66dafb15b3fa79ccaeda41a19675c3ef1592d8698ed395718c8037e411e6eeb75986cf1d556f2d71dde98e21a7d919a508bce96a77c018fb7000a75f6e3ca58284fdcc2ced1c6bab141dfcc9252d3534de2b125b29fee9" +
                            "03592be8c6660a73321f6cf8c0866fe49fdf6253e313c4a781f29fedba7e21117bcb5af7c550203010001";

                    // The comparison ignores case. A mismatch fails the handshake, so connect
                    // throws, downloadUrl returns null and the request is retried.
                    if(!knownPublicKey.equalsIgnoreCase(encoded)) {
                        throw new CertificateException("Exception: Certificate not recognized");
                    }
                }
            }};

            // If the SSL context cannot be created, the trace is printed and the connection
            // proceeds with the default factory.
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                // Null key managers means no client certificate is offered, and trustAllCerts is
                // the only trust manager in this context.
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                // Set on this connection only, so other HTTPS connections of the process keep
                // their own trust.
                connection.setSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads characters, not bytes, into a fixed buffer until the buffer is full or the reader
         * reports end of stream, and returns them as a string.
         */
        private String readStream(InputStream stream, int maxReadSize) throws IOException {
            InputStreamReader reader = new InputStreamReader(stream, CHARSET_UTF8);

            char[] rawBuffer = new char[maxReadSize];
            int readSize = 0;
            int bytesRead = 0;

            // The previous pass's readSize is added at the top of each pass, so the -1 for end of
            // stream is never added. For a 1200-character body, the first read returns 1200; the
            // next pass adds it, read returns -1 and the loop ends with bytesRead 1200. For a
            // longer body, the loop stops once bytesRead reaches 5000.
            while(bytesRead < maxReadSize && readSize != -1) {
                bytesRead += readSize;
                int percentDone = ((bytesRead*100)/maxReadSize);
                readSize = reader.read(rawBuffer, bytesRead, rawBuffer.length - bytesRead);
            }

            String result = null;

            // An empty body yields an empty string, not null, which onPostExecute delivers as a
            // success.
            if(bytesRead != -1) {
                result = new String(rawBuffer, 0, Math.min(bytesRead, maxReadSize));
            }

            return result;
        }
    }
}
