/*
 * Relays online vcard events to every registered OnVcardOnlineEvent listener on the main thread.
 * Listeners are held in a static copy-on-write list created on first registration. Each dispatcher
 * posts a runnable with a 1 ms delay and then calls every listener in registration order, with no
 * pause between them. Events raised before any registration are dropped.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class OnVcardOnlineEventSubject {

    /**
     * Shared by all callers; contains uses equals, so each instance appears at most once.
     */
    private static List<OnVcardOnlineEvent> OnVcardDownloaded;

    static void setOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        if (OnVcardDownloaded == null)//checl if subscription list is null, if so create the list
            OnVcardDownloaded = new CopyOnWriteArrayList<>();

        if (!OnVcardDownloaded.contains(listener)) {//check if class is already there
            OnVcardDownloaded.add(listener);//add the class to list
        }
    }

    static void removeOnVcardDownloadedListener(OnVcardOnlineEvent listener) {
        if (OnVcardDownloaded == null) return;
        // Returns early on an empty list as well as a null one.
        if (OnVcardDownloaded.size() < 1) return;
        OnVcardDownloaded.remove(listener);
    }

    static void onVcardDownloadStart(Context context) {
        // The caller returns before any listener runs; delivery happens later on the main looper.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OnVcardDownloaded == null) return;
                for (OnVcardOnlineEvent onVcardWrite : OnVcardDownloaded) {
                    onVcardWrite.onVcardDownloadStart();
                }
            }
        }, 1);
    }

    /**
     * @param statusCode status the array with statusCode:
     *                   <p>0 - success
     *                   <p>1 - failure
     */
    static void OnVcardDownloadEnd(Context context, final int statusCode) {
        Handler handler = new Handler(context.getMainLooper());
        // statusCode is captured as final, so the runnable delivers the value passed at call time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OnVcardDownloaded == null) return;
                for (OnVcardOnlineEvent onVcardWrite : OnVcardDownloaded) {
                    onVcardWrite.onVcardDownloadEnd(statusCode);
                }
            }
        }, 1);
    }

    static void onUUIDRecieved(Context context, final String UUID, final String hostname, final int statuscode) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OnVcardDownloaded == null) return;
                for (OnVcardOnlineEvent onVcardWrite : OnVcardDownloaded) {
                    // The argument order changes here: the status code goes first, followed by
                    // UUID and hostname.
                    onVcardWrite.onUUIDReceived(statuscode, UUID, hostname);
                }
            }
        }, 1);
    }

    static void OnUIUpdated(Context context) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (OnVcardDownloaded == null) return;
                for (OnVcardOnlineEvent onVcardWrite : OnVcardDownloaded) {
                    // This dispatcher calls onVcardsRevoked on each listener.
                    onVcardWrite.onVcardsRevoked();
                }
            }
        }, 1);
    }
}
