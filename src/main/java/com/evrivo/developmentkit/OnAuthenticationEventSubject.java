package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static registry of authentication listeners, shared by the whole process. The name list and the
 * listener list are filled together, one entry each per registration.
 */
final class OnAuthenticationEventSubject {
    private static List<OnAuthenticationEvent> onAuthenticationEventList;
    private static List<String> onAuthenticationEventNameList;

    static void setOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        if (onAuthenticationEventList == null)//checl if subscription list is null, if so create the list
            onAuthenticationEventList = new CopyOnWriteArrayList<OnAuthenticationEvent>();

        if (onAuthenticationEventNameList == null)//checl if subscription list name is null, if so create the list
            onAuthenticationEventNameList = new ArrayList<String>();

        // Duplicates are detected by class name, not by instance, so a second listener
        // object of an already registered class is silently ignored.
        if (!onAuthenticationEventNameList.contains(listener.getClass().getName())) {//check if class is already there
            onAuthenticationEventNameList.add(listener.getClass().getName());//add the class name to list
            onAuthenticationEventList.add(listener);//add the class to list
        }
    }

    static void removeOnAuthenticationEventListener(OnAuthenticationEvent listener) {
        if (onAuthenticationEventList == null) return;
        if (onAuthenticationEventList.size() < 1) return;
        // Dropping the class name lets another instance of the same class register later.
        onAuthenticationEventNameList.remove(listener.getClass().getName());
        onAuthenticationEventList.remove(listener);
    }

    static void OnAuthenticationEventDetected(Context context, final List<Vcard> vCardList, final int mode) {
        // Listeners run on the main looper of the given context, whatever thread calls this. The
        // list is handed over by reference, so caller changes made before the post runs are
        // visible to listeners.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onAuthenticationEventList == null) return;
                for (OnAuthenticationEvent onAuthenticationEvent : onAuthenticationEventList) {
                    onAuthenticationEvent.onAuthenticationEventDetected(vCardList, mode);
                }
            }
        }, 1);
    }

    static void OnAuthenticationCompleted(Context context, final String conf, final int rssi, final int statusCode) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onAuthenticationEventList == null) return;
                for (OnAuthenticationEvent onAuthenticationEvent : onAuthenticationEventList) {
                    onAuthenticationEvent.onAuthenticationCompleted(conf, rssi, statusCode);
                }
            }
        }, 1);
    }
}
