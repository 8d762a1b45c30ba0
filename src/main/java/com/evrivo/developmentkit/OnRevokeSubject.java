package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Static listener list. Each instance is registered at most once, compared with equals.
 */
final class OnRevokeSubject {
    private static List<OnRevoke> onRevokeAction;

    static void setOnRevokeListener(OnRevoke listener) {
        if (onRevokeAction == null)//checl if subscription list is null, if so create the list
            onRevokeAction = new CopyOnWriteArrayList<OnRevoke>();

        if (!onRevokeAction.contains(listener)) {//check if class is already there
            onRevokeAction.add(listener);
        }
    }

    static void removeOnRevokeListener(OnRevoke listener) {
        if (onRevokeAction == null) return;
        // Removing a listener that was never added leaves the list unchanged.
        onRevokeAction.remove(listener);
    }

    /**
     * The list is read when the runnable runs, so a listener removed before then is not called.
     * The list is copied on write, so registering or removing from inside a callback is safe.
     */
    static void onPartRevokeEnd(Context context) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onRevokeAction == null) return;
                for (OnRevoke onRevoke : onRevokeAction) {
                    onRevoke.onPartRevokeEnded();
                }
            }
        }, 1);
    }

    static void onCompleteRevokeEnd(Context context) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onRevokeAction == null) return;
                for (OnRevoke onRevoke : onRevokeAction) {
                    onRevoke.onCompleteRevokeEnded();
                }
            }
        }, 1);
    }
}
