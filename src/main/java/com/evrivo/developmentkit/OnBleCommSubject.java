/*
 * Fans out BLE communication events to every registered OnBleComm listener, delivering most of
 * them on the main thread. Listeners are kept in a static copy-on-write list shared by all callers
 * and created on first registration, so events raised before any registration are dropped. Each
 * dispatcher except onBleCommAutoRestart posts a runnable to the context's main looper with a 1 ms
 * delay, so the caller returns before any listener runs. onBleCommStart clears the frame count
 * that onBleCommDataOut computes, so a session is expected to start before its data-out events.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class OnBleCommSubject {
    /**
     * Static and shared across the app; stays null until the first listener registers, and every
     * dispatcher checks for that.
     */
    private static List<OnBleComm> onBleComm;
    /**
     * Frame count reported with each data-out event; -1 means it has not yet been computed for the
     * current session.
     */
    private static int totalFrames = -1;

    static void setOnBleCommListener(OnBleComm listener) {
        if (onBleComm == null)//checl if subscription list is null, if so create the list
            onBleComm = new CopyOnWriteArrayList<>();

        // Duplicates are judged by equals on the instance, so two different objects of the same
        // class can both register.
        if (!onBleComm.contains(listener)) {//check if class is already there
            onBleComm.add(listener);//add the class to list
        }
    }

    static void removeBleCommListener(OnBleComm listener) {
        if (onBleComm == null) return;
        if (onBleComm.size() < 1) return;
        onBleComm.remove(listener);
    }

    static void onBleCommConnect(Context mContext) {
        // Handler bound to the context's main looper; the runnable reads the listener list when it
        // runs, not when it is posted.
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommConnect();
                    // Blocks the main thread for about 1 ms after each listener before calling the
                    // next one.
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onBleCommOpCode(Context mContext, final byte opCode, final byte status) {
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommOpCode(opCode, status);
                    sleepThread(1);
                }
            }
        }, 1);
    }


    static void onBleCommStart(Context mContext, final byte opCode) {
        // Cleared at once, before the callback is posted, so the next onBleCommDataOut computes
        // the frame count again.
        totalFrames = -1;
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommStart(opCode);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onBleCommDataIn(Context mContext, final byte seq, final byte[] payload) {
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommDataIn(seq, payload);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onBleCommDataOut(Context mContext, FrameController controller, final byte seq, final byte[] payload) {
        // Computed only once per session: 40 bytes gives 40 / 16 + 1 = 3 frames, and exactly 32
        // bytes also gives 3 because one is always added. Null or empty data-out leaves the count
        // as it was, which can be -1.
        if (controller.getDataOut() != null)
            if (controller.getDataOut().length > 0)
                if (totalFrames == -1)
                    totalFrames = (controller.getDataOut().length / 16) + 1;
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    // totalFrames is read when the runnable runs, so listeners get the static
                    // field's value at delivery time.
                    onBleCommListener.onBleCommDataOut(seq, payload, totalFrames);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    /**
     * Unlike the other dispatchers, listeners are called at once on the caller's thread with no
     * handler, so each has the next command before this method returns.
     */
    static void onBleCommAutoRestart(Context mContext, FrameController controller) {
        if (onBleComm == null) return;
        for (OnBleComm onBleCommListener : onBleComm) {
            onBleCommListener.onBleCommAutoRestart(controller);
            sleepThread(1);
        }
    }

    static void onBleCommEnd(Context mContext, final int value) {
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommEnd(value);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    static void onBleCommDisconnected(Context mContext, final boolean IS_CONNECTED) {
        Handler handler = new Handler(mContext.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onBleComm == null) return;
                for (OnBleComm onBleCommListener : onBleComm) {
                    onBleCommListener.onBleCommDisconnected(IS_CONNECTED);
                    sleepThread(1);
                }
            }
        }, 1);
    }

    /**
     * Sleeps the current thread, which inside the posted runnables is the main thread; an
     * interrupt only ends the pause early and the interrupt flag is not restored.
     */
    private static void sleepThread(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException ignored) {
        }
    }
}
