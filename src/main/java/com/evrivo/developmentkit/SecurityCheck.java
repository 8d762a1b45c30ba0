package com.evrivo.developmentkit;

import android.content.Context;

/**
 * The tamper check: the environment checks of MyClassLib and the integrity of the vCard
 * database. It runs on its own thread; start() while it runs does nothing, and a later start()
 * runs it again. Detections go to OnIntrusionDetectedSubject.
 */
final class SecurityCheck {
    private final ArcBlue arcBlue;
    private final Context ctx;
    private volatile Thread worker;

    SecurityCheck(ArcBlue arcBlue, Context ctx) {
        this.arcBlue = arcBlue;
        this.ctx = ctx;
    }

    synchronized void start() {
        if (isRunning())
            return;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
        worker.start();
    }

    synchronized void stop() {
        if (worker != null)
            worker.interrupt();
        worker = null;
    }

    boolean isRunning() {
        Thread t = worker;
        return t != null && t.isAlive();
    }

    private void check() {
        MyClassLib.tamperAndIntrusionDetection(ctx, arcBlue);

        DB db = arcBlue.getDB();
        if (db != null && db.isDataTampered() && !Thread.currentThread().isInterrupted())
            OnIntrusionDetectedSubject.onTamperOrIntrusionDetected(ctx, ArcBlueStatusCode.DB_TAMPERED);
    }
}
