/*
 * Performs one GET request off the main thread and reports a UUID and server name taken from a
 * JSON reply. The caller passes the URL as the first execute argument; doInBackground opens it
 * through downloadUrl, which stores the HTTP status in statuscode and reads up to 100000
 * characters of body. onPostExecute then parses the keys "UUID" and "ServerName" and forwards them
 * with the status code to OnVcardOnlineEventSubject.onUUIDRecieved. On API level 23 or lower,
 * https connections get a trust manager that checks the system trust store and then compares the
 * server's public key with a fixed encoded key.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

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

import org.json.JSONException;
import org.json.JSONObject;

public class URLHitter extends AsyncTask<String, Integer, String> {
    private Context ctx;
    private OnVcardOnlineEvent listener;
    private ArcBlue aBlue;
    /**
     * Written by downloadUrl on the background thread and read later in onPostExecute; it stays 0
     * if the request fails before a response code is received.
     */
    private int statuscode;

    private static final String CHARSET_UTF8 = "UTF-8";
    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String HTTPS = "https";
    private static final String REQUEST_METHOD = "GET";

    public URLHitter(Context cxt) {
        this.ctx = cxt;
    }

    @Override
    protected String doInBackground(String... params) {
        // A malformed URL or a failed request returns null, which onPostExecute reports as a
        // failure.
        if(!isCancelled() && params != null && params.length > 0) {
            String urlString = params[0]; // URL to call
            try {
                URL url = new URL(urlString);
                return downloadUrl(url);
            } catch (Exception e2) {
                return null;
            }
        }
        // A cancelled task or an empty argument list returns "" rather than null, so onPostExecute
        // takes the success path, the JSON parse fails, and the UUID and server name are both
        // reported as empty strings.
        return "";
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(null);
        if (result != null) {
            JSONObject jsonObject = null;
            String UUID = "";
            String UUIDServerName = "";
            // A parse failure is swallowed. Keys read before the failure keep their values and the
            // rest stay "": a body that has UUID but no ServerName reports that UUID with an empty
            // server name.
            try {
                jsonObject = new JSONObject(result);
                UUID = String.valueOf(jsonObject.get("UUID"));
                UUIDServerName = String.valueOf(jsonObject.get("ServerName"));
            } catch (JSONException e) {
            }
            if (aBlue == null)
                aBlue = ArcBlue.getInstance();
            OnVcardOnlineEventSubject.onUUIDRecieved(ctx, UUID, UUIDServerName, statuscode);
        } else {
            OnVcardOnlineEventSubject.onUUIDRecieved(ctx, null, null, statuscode);
        }
    }

    private String downloadUrl(URL myurl) throws IOException {
        HttpURLConnection conn = null;

        // The protocol is compared case-insensitively, so "HTTPS" also goes down the pinned
        // branch; any other protocol is cast to a plain HttpURLConnection.
        if (myurl.getProtocol().toLowerCase().equals(HTTPS)) {
            // Runs only on API level 23 or lower, and pins this connection only.
            conn = (HttpsURLConnection) myurl.openConnection();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                pinCertificate((HttpsURLConnection) conn);
            }
        } else {
            conn = (HttpURLConnection) myurl.openConnection();
        }

        String data = null;
        InputStream is = null;
        try {
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod(REQUEST_METHOD);
            conn.setDoInput(true);

            conn.connect();
            statuscode = conn.getResponseCode();
            // Only a 200 response reads the body. Any other code leaves data null, so the caller
            // reports null values together with that status code.
            if (statuscode == 200) {
                is = conn.getInputStream();
                if (is != null)
                    data = readStream(is, 100000);
            }
        } catch (Exception e) {
            // Connection and read errors are printed and turn into a null result. The closes in
            // finally can still throw IOException, which doInBackground also turns into null.
            e.printStackTrace();
        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return data;
    }

    /**
     * Gives the connection a socket factory whose trust manager validates the chain against the
     * system trust store and then requires the server's public key to match the pinned one.
     */
    private void pinCertificate(HttpsURLConnection connection) {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] certchain, String authType) throws CertificateException {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
                    // A null KeyStore makes the factory use the platform's default trust store.
                    // Every manager it returns must accept the chain, and any failure is rethrown
                    // as CertificateException so the handshake is rejected.
                    factory.init((KeyStore) null);

                    for (TrustManager trustManager : factory.getTrustManagers()) {
                        ((X509TrustManager) trustManager).checkServerTrusted(certchain, authType);
                    }
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
                // certchain[0] is the server's own certificate. The cast assumes an RSA key, and
                // any other key type throws ClassCastException.
                RSAPublicKey pubkey = (RSAPublicKey) certchain[0].getPublicKey();
                String stidPubKey = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100c04bd0940c1074b1e415e36552dd94db637562bbc292fa3e1cce4ba4f182f2112ca94e02db8e4406b60bf2ffb61fc7b23563d1a03723daa2478fc378d3483db59f7f61242e7a2677c48bc4c34e3de211eeccfe82a37cbd69e3375c81b74aeb391bdb2e836a551ba8d1558a3184ee738ef41344c2196f0e56e54c6708aa9e7235896105a66dafb15b3fa79ccaeda41a19675c3ef1592d8698ed395718c8037e411e6eeb75986cf1d556f2d71dde98e21a7d919a508bce96a77c018fb7000a75f6e3ca58284fdcc2ced1c6bab141dfcc9252d3534de2b125b29fee903592be8c6660a73321f6cf8c0866fe49fdf6253e313c4a781f29fedba7e21117bcb5af7c550203010001";

                // BigInteger(1, ...).toString(16) gives lowercase hex with leading zero digits
                // dropped, so the comparison ignores case and the stored string has to be in the
                // same form.
                if (!(stidPubKey).equalsIgnoreCase(new BigInteger(1, pubkey.getEncoded()).toString(16))) {
                    throw new CertificateException("Exception: Certificate not recognized");
                }
            }
        }};

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and the single custom trust
            // manager replaces the default ones for this context.
            sc.init(null, trustAllCerts, new SecureRandom());
            // If building the context fails, only a stack trace is printed and the connection keeps
            // the default factory.
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills one buffer with repeated reads until it is full or the stream ends. Each read's count
     * is added on the next pass, after the -1 check, so end-of-stream is never added to the total:
     * reads of 30 and then -1 give a 30-character string. Bodies longer than maxReadSize are cut
     * to their first maxReadSize characters, and the counts are characters, not bytes.
     */
    private String readStream(InputStream is, int maxReadSize) throws IOException {
        String result = null;
        InputStreamReader ir = new InputStreamReader(is, CHARSET_UTF8);
        char[] tempBuffer = new char[maxReadSize];
        int totalBytesRead = 0;
        int intermediateByteRead = 0;
        int totalProgress = 0;
        while (totalBytesRead < maxReadSize && intermediateByteRead != -1) {
            totalBytesRead += intermediateByteRead;
            totalProgress = totalBytesRead * 100 / maxReadSize;
            intermediateByteRead = ir.read(tempBuffer, totalBytesRead, tempBuffer.length - totalBytesRead);
        }
        if (totalBytesRead != -1) {
            int validLength = Math.min(totalBytesRead, maxReadSize);
            result = new String(tempBuffer, 0, validLength);
        }

        return result;
    }
}
