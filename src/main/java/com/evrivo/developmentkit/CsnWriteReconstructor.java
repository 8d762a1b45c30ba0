/*
 * Joins a 16-byte key the same way as CsnReadReconstructor, but from CsnWriteThread1 and
 * CsnWriteThread2. Both run on new threads, and each callback counts down a latch of two. getKey
 * then concatenates the first 8 bytes of each thread's csn field.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class CsnWriteReconstructor implements OnCsnKeyRead {
    private CsnWriteThread1 t1;
    private byte[] Key = new byte[32];
    private CsnWriteThread2 t2;
    private CountDownLatch latch;

    byte[] getKey(Context ctx) {
        // A null context returns a fresh 16-byte array without starting any thread.
        if (ctx == null) {
            return new byte[16];
        }
        latch = new CountDownLatch(2);
        this.t1 = new CsnWriteThread1();
        this.t2 = new CsnWriteThread2();

        CsnWriteThread1.ctx = ctx;
        CsnWriteThread1.inter = this;
        new Thread(t1).start();

        CsnWriteThread2.ctx = ctx;
        CsnWriteThread2.inter = this;
        new Thread(t2).start();

        // getKey blocks here until both callbacks arrive; an interrupt only prints the trace and
        // goes on to read csn.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Key = Util.concateArray(Util.subArray(this.t1.csn, 0, 8), Util.subArray(this.t2.csn, 0, 8));
        return Util.subArray(Key, 0, 16);
    }

    @Override
    public void onReadThread1Completed(int n, byte[] csn) {
        // Only the count matters; getKey reads the threads' csn fields rather than the bytes
        // passed here.
        latch.countDown();
    }

    @Override
    public void onReadThread2Completed(int n, byte[] csn) {
        latch.countDown();

    }
}
