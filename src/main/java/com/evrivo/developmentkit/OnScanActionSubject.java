/*
 * Broadcasts scan and connection events for ArcBlue devices to every registered OnScanAction
 * listener. Listeners sit in a static copy-on-write list created on first registration, so
 * registering or removing from inside a callback does not disturb the loop in progress. Every
 * dispatcher posts a runnable to the context's main looper with a 1 ms delay, then calls each
 * listener in registration order with a 1 ms sleep between them.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class OnScanActionSubject {
    /**
     * Null until the first registration; until then every dispatcher returns without calling
     * anyone.
     */
    private static List<OnScanAction> onScaActions;

    static void setOnScanActionListener(OnScanAction listener) {
        if (onScaActions == null)//checl if subscription list is null, if so create the list
            onScaActions = new CopyOnWriteArrayList<OnScanAction>();

        // contains uses equals, so the same listener instance is added only once.
        if (!onScaActions.contains(listener)) {//check if class is already there
            onScaActions.add(listener);
        }
    }

    static void removeOnScanActionListener(OnScanAction listener) {
        if (onScaActions == null) return;
        // Removing a listener that is not in the list does nothing.
        onScaActions.remove(listener);
    }

    static void onNewDeviceFound(Context context, final ArcBlueDevice device) {
        // The device reference is captured and passed as is to all listeners when the runnable
        // runs.
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onNewDeviceFound(device);
                    // Pauses the main thread about 1 ms per listener, so n listeners hold it for
                    // at least n ms.
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onUpdateDeviceFound(Context context, final ArcBlueDevice device) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onUpdateDeviceFound(device);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onDeviceConnect(Context context, final ArcBlueDevice device) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onDeviceConnect(device);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    /**
     * message is an int status passed through to listeners unchanged.
     */
    static void onStatusUpdate(Context context, final int message) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onStatusUpdate(message);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onDeviceDisconnect(Context context, final ArcBlueDevice device) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onDeviceDisconnect(device);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    /**
     * The byte named message reaches listeners as the operation status.
     */
    static void onOPcodeRead(Context context, final ArcBlueDevice device, final byte message) {
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onScaActions == null) return;
                for (OnScanAction scanAction : onScaActions) {
                    scanAction.onOPcodeRead(device, message);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    /**
     * An interrupt is swallowed, cutting the pause short without restoring the interrupt flag.
     */
    private static void sleepThread(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
        }
    }
}
