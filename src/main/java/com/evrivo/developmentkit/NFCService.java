/*
 * Answers a reader's APDUs over host card emulation and leaves the cryptography to NFCCommHelper.
 * The exchange runs through AID selection, a card-count query, a two-step mutual authentication
 * and encrypted data reads. processCommandApdu dispatches on each APDU's first byte, and fields
 * such as vCardList, currentCardTracker and isAuthenticationInitiated carry state between calls.
 * The 0x6c query must come before 0xa0 and 0x6d, since db and vCardList are only loaded there.
 * onDeactivated turns the outcome into beep and vibration feedback, callbacks, and a five-second
 * pause before NFC is accepted again.
 */
package com.evrivo.developmentkit;

import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public final class NFCService extends HostApduService {
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    private static final int DEFAULT_STATE = 0;
    private static final int SELECT_APDU = 1;
    private static final int GET_NO_CARD = 2;
    private static final int AUTH_FIRST_STEP = 3;
    private static final int AUTH_SECOND_STEP = 4;
    private static final int GET_DATA = 5;

    private static final int NFC_COOLDOWN_TIME = 5000;
    private static final int DEBUGGER_CHECK_RETRIES = 5;

    private static final String STid_AID = "F051BC535469644D6F62696C652D4944";
    private static final String APDU_HEADER = "00A4040010";

    /**
     * Static, so it is shared across service instances. onDeactivated reads it to tell a failed
     * second authentication step apart from other disconnects.
     */
    private static int nfcCommState = DEFAULT_STATE;

    private NFCCommHelper nfcCommHelper;
    /**
     * Set when the 0xa0 request carries the CSN site code; a 0x6d read then tries the CSN data
     * first.
     */
    private boolean isCSNAuthentication = false;
    private boolean isSuccessfulAuthentication = false;
    /**
     * Set only when the card that failed authentication was the reader's last candidate, so
     * failure feedback is given once per exchange rather than for each card.
     */
    private boolean isLastVcardFailed = false;
    private boolean isLastVcard = false;
    private boolean isAuthenticationInitiated = false;
    private int failedVcards = 0;
    /**
     * Zero-based index into vCardList; 0xa0 sets it from the reader's 1-based index.
     */
    private int currentCardTracker = 0;
    private ArcBlue aBlue;
    private List<Vcard> vCardList;
    private DB db;

    private Stopwatch sWatch;
    private Handler nfcHand = new Handler();
    /**
     * Posted by runNfcCooldownTimer to allow NFC communication again once the cooldown ends.
     */
    private Runnable nfcRun = new Runnable() {
        @Override
        public void run() {
            ArcBlue.setIsReadyForNfcComm(true);
        }
    };

    @Override
    public void onCreate() {
        nfcCommHelper = new NFCCommHelper(this);

        if (aBlue == null)
            aBlue = ArcBlue.getInstance(this);

        sWatch = new Stopwatch();
        sWatch.start();
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        byte[] pidData;

        // Refused with 69 85 while aBlue reports a connection or one in progress, during the
        // cooldown, or when the feature is off.
        if (aBlue.isConnected() || aBlue.isGoingToConnect() || !ArcBlue.isReadyForNfcComm() || !aBlue.bScan.bComm.isReadyForSameDevice() || !ArcblueSPref.isNfcFeatureEnabled(this))
            return conditionsNotSatisfiedError();

        try {
            // A SELECT for this AID is answered at any point and leaves the authentication flags
            // untouched.
            if (selectAidApdu(apdu)) return getSelectAIDResponse();

            // The APDU after a 0xa0 challenge is taken as the reader's reply whatever its first
            // byte. The flag is cleared first, so a failed reply does not keep the service waiting
            // for another.
            if (isAuthenticationInitiated) {
                nfcCommState = AUTH_SECOND_STEP;
                isAuthenticationInitiated = false;

                // Session keys are derived here, while RndA and RndB still belong to this
                // exchange, for use by later 0x6d reads.
                if(nfcCommHelper.isReaderChallengeValid(apdu)) {
                    nfcCommHelper.generateSessionKeys();
                    return nfcCommHelper.getLastAuthFrame();
                }
                else {
                    failedVcards++;
                    if (isLastVcard)
                        isLastVcardFailed = true;
                    // 0xAE tells the reader the challenge failed; the same value picks the failure
                    // feedback in onDeactivated.
                    return new byte[]{((byte) 0xAE)};
                }
            } else {
                switch (apdu[0]) {
                    case (byte) 0xa0:
                        nfcCommState = AUTH_FIRST_STEP;

                        // The request layout is a0, site code high, site code low, card index.
                        if(apdu.length != 4) return new byte[]{0x7e};

                        // The index equals the list size when the reader tries its last candidate
                        // card.
                        if (apdu[3] == vCardList.size()) {
                            isLastVcard = true;
                        }

                        // For the CSN site code the list is reloaded for that code and index 1 is
                        // always used, whatever the reader sent.
                        if (Util.byteArrayToHexString(Util.subArray(apdu, 1, 2), false).toUpperCase().equals(Vcard.CSN_SITECODE)) {
                            isCSNAuthentication = true;
                            vCardList = db.getVcardWithSiteCodeForNfc(Vcard.CSN_SITECODE);
                            selectVcardForAuthentication((byte) 1, ((apdu[1] & 0xff) << 8) | (apdu[2] & 0xff));
                        } else {
                            isCSNAuthentication = false;
                            // With an empty list the single byte 0x0C is returned instead of a
                            // challenge.
                            if (vCardList.size() < 1) return new byte[]{(byte) 0xc};
                            selectVcardForAuthentication(apdu[3], ((apdu[1] & 0xff) << 8) | (apdu[2] & 0xff));
                        }
                        isAuthenticationInitiated = true;

                        // The root check runs before any key is derived; on a rooted device the
                        // process is killed, so no challenge is sent.
                        securityCheck();
                        nfcCommHelper.initiateAuth();

                        return nfcCommHelper.getSmartphoneChallenge();
                    case (byte) 0x6c:
                        nfcCommState = GET_NO_CARD;

                        // The request layout is 6c, site code high, site code low, flag. Flag 0x01
                        // on a locked device returns 6c instead of the count.
                        if(apdu.length != 4) return new byte[]{0x7e};

                        if (apdu[3] == 0x01 && ArcblueSPref.isLocked(this))
                            return new byte[]{((byte) 0x6c)};

                        db = aBlue.getDB();
                        // The two site-code bytes become a hex string for the DB query. The
                        // resulting list is kept for the following 0xa0 and 0x6d steps.
                        vCardList = db.getVcardWithSiteCodeForNfc(Util.byteArrayToHexString(Util.subArray(apdu, 1, 2), false));

                        return getNbCardResponse();


                    case (byte) 0x6d:

                        // The request layout is 6d, offset high, offset low, length high, length
                        // low.
                        if (apdu.length != 5) return new byte[]{0x7e};

                        // If getPidData rejects the CSN data with 0x7E, the selected card's own
                        // data is tried next.
                        if (isCSNAuthentication) {
                            pidData = nfcCommHelper.getPidData(apdu, getCSNdata());
                            if (!java.util.Arrays.equals(pidData, new byte[]{0x7e})) {
                                isSuccessfulAuthentication = true;
                                return pidData;
                            }
                        }

                        pidData = nfcCommHelper.getPidData(apdu, vCardList.get(currentCardTracker).getDataBytesOnly());

                        // A rejected read falls through to the default branch, and the method
                        // returns null.
                        if (!java.util.Arrays.equals(pidData, new byte[]{0x7e})) {
                            isSuccessfulAuthentication = true;
                            return pidData;
                        }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
           // Any exception ends with a null response, for instance a call made before the 0x6c
           // step has set db and vCardList.
           e.printStackTrace();
        }
        return null;
    }

    /**
     * Only a link loss ends a transaction. A successful read gives pass feedback, notifies the UI
     * and listeners about the current card, and starts the cooldown. A failed last card in the
     * second step gives failure feedback and starts the cooldown. isLastVcard is cleared on every
     * deactivation.
     */
    @Override
    public void onDeactivated(int reason) {
        sWatch.stop();

        if (reason == DEACTIVATION_LINK_LOSS && isSuccessfulAuthentication) {
            feedBack(0);
            CallUI.onAuthenticationWithNfc(vCardList.get(currentCardTracker), this);
            ArcBlue.setIsReadyForNfcComm(false);
            runNfcCooldownTimer();
            isSuccessfulAuthentication = false;
            OnAuthenticationEventSubject.OnAuthenticationCompleted(this, vCardList.get(currentCardTracker).getNameASCII(), -99, 0x00);
        } else if (reason == DEACTIVATION_LINK_LOSS && isLastVcardFailed && nfcCommState == AUTH_SECOND_STEP) {

            feedBack(0xAE);
            ArcBlue.setIsReadyForNfcComm(false);
            runNfcCooldownTimer();
            isLastVcardFailed = false;
        }

        isLastVcard = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Overwrites the helper's key material when the service is torn down.
        nfcCommHelper.flush();
    }

    /**
     * True only for 00 A4 04 00 10 followed by the 16-byte AID. Any APDU starting 00 A4 still sets
     * the state to SELECT_APDU.
     */
    private boolean selectAidApdu(byte[] apdu) {

        if (apdu.length < 2)
            return false;

        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xa4) {
            nfcCommState = SELECT_APDU;
            return (Util.byteArrayToHexString(Util.subArray(apdu, 0, 5), false).equalsIgnoreCase(APDU_HEADER) && Util.byteArrayToHexString(Util.subArray(apdu, 5, 16), false).equalsIgnoreCase(STid_AID));
        }

        return false;
    }

    /**
     * Answers SELECT with the first 7 bytes of the stored identifier, then the 90 00 success
     * status. The same 7 bytes are used in NFCCommHelper's key derivation.
     */
    private byte[] getSelectAIDResponse() {
        byte[] toutou = new byte[9];

        System.arraycopy(Util.hexStringToByteArray(ArcblueSPref.getIMEI(this)), 0, toutou, 0, 7);

        toutou[7] = ((byte) 0x90);
        toutou[8] = 0x00;

        return toutou;
    }

    /**
     * Byte 1 is the card count cast to a byte, so only the low 8 bits of a larger count are sent.
     */
    private byte[] getNbCardResponse() {
        byte[] toutou = new byte[2];

        toutou[0] = 0x00;
        toutou[1] = (byte) vCardList.size();

        return toutou;
    }

    /**
     * nbVcard is 1-based, so index 1 maps to list entry 0. The card's Kru and the reader's site
     * code go to the helper ahead of initiateAuth.
     */
    private void selectVcardForAuthentication(byte nbVcard, int siteCode) {
        currentCardTracker = nbVcard - 1;

        nfcCommHelper.selectVcardParams(siteCode, vCardList.get(currentCardTracker).getKru(true));
    }

    /**
     * Returns the data of the first CSN or CSN+ card in the UI list, or an empty string when there
     * is none.
     */
    private String getCSNdata() {
        List<Vcard> vcards = db.getVcardListFromUI();
        String csn = "";

        if (vcards != null && vcards.size() > 0)
            for (Vcard v : vcards) {
                if (v.isCSN() || v.isCSNplus()) {
                    csn = v.getDataBytesOnly();
                    break;
                }
            }

        return csn;
    }

    /**
     * 0 plays the pass beep and vibration, 0xAE the failure ones, and any other value does
     * nothing.
     */
    private void feedBack(final int feedbackType) {
        if (feedbackType == 0) {
            Hardware.playBeepOnPassedIfEnabled();
            Hardware.vibrateOnPassedIfEnabled(this);
        } else if (feedbackType == 0xAE) {
            Hardware.playBeepOnFailedIfEnabled();
            Hardware.vibrateOnfailedIfEnabled(this);
        }
    }

    /**
     * After 5000 ms nfcRun sets the ready flag back to true, ending the pause started in
     * onDeactivated.
     */
    public void runNfcCooldownTimer() {
        nfcHand.postDelayed(nfcRun, NFC_COOLDOWN_TIME);
    }

    /**
     * When any root check hits, the intrusion is reported, the other service is stopped and the
     * current process is killed.
     */
    private void securityCheck() {
        if (isDeviceRooted()) {
            OnIntrusionDetectedSubject.onTamperOrIntrusionDetected(this, ArcBlueStatusCode.ROOT_DETECTED);
            TaptapService.stopSelfService();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * True if any of three checks hits: test-keys in the build tags, a file at a known su path, or
     * a which su lookup that prints a line.
     */
    public static boolean isDeviceRooted() {
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        String buildTags = android.os.Build.TAGS;

        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su"};

        for (String path : paths)
            if (new File(path).exists()) return true;

        return false;
    }

    /**
     * Any failure to run the command counts as not rooted. The process and reader are released in
     * finally.
     */
    private static boolean checkRootMethod3() {
        Process process = null;
        BufferedReader in = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));

            return in.readLine() != null;
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) process.destroy();
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                //Nothing to do
            }
        }
    }

    /**
     * Has the same 9-byte length as the SELECT answer: seven zero bytes, then the 69 85 status
     * word.
     */
    private byte[] conditionsNotSatisfiedError() {
        byte[] conditionsNotSatisfiedBytes = new byte[9];

        conditionsNotSatisfiedBytes[7] = ((byte) 0x69);
        conditionsNotSatisfiedBytes[8] = ((byte) 0x85);

        return conditionsNotSatisfiedBytes;
    }
}
