/*
 * Delivers tamper and intrusion causes to every registered OnIntrusionDetected listener on the
 * main thread after a 1 ms posted delay. Listeners live in a static ArrayList created on first
 * registration, with no removal method here.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

final class OnIntrusionDetectedSubject {
    private static List<OnIntrusionDetected> onIntrusionDetected;

    static void setOnIntrusionDetectedListener(OnIntrusionDetected listener) {
        if (onIntrusionDetected == null)//checl if subscription list is null, if so create the list
            onIntrusionDetected = new ArrayList<>();

        // Duplicates are judged by equals on the instance.
        if (!onIntrusionDetected.contains(listener)) {
            onIntrusionDetected.add(listener);
        }
    }


    static void onTamperOrIntrusionDetected(Context context, final int cause) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With no registration yet, the event is dropped.
                if (onIntrusionDetected == null) return;
                for (OnIntrusionDetected onIntrusionDetected : onIntrusionDetected) {
                    onIntrusionDetected.onTamperAndIntrusionDetected(cause);
                }
            }
        }, 1);
    }
}
