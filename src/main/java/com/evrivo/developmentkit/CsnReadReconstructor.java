/*
 * Builds a 16-byte key by running CsnReadThread1 and CsnReadThread2 on two new threads and
 * blocking until both report back. The threads reach this object through their static inter
 * fields, and each callback counts down a latch of two. Once it reaches zero, the first 8 bytes of
 * each thread's csn field are joined.
 */
package com.evrivo.developmentkit;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class CsnReadReconstructor implements OnCsnKeyRead {
    private CsnReadThread1 t1;
    private byte[] Key = new byte[32];
    private CsnReadThread2 t2;
    private CountDownLatch latch;

    byte[] getKey(Context ctx) {
        // A null context returns a fresh 16-byte array without starting any thread.
        if (ctx == null) {
            return new byte[16];
        }
        latch = new CountDownLatch(2);
        this.t1 = new CsnReadThread1();
        this.t2 = new CsnReadThread2();

        CsnReadThread1.ctx = ctx;
        CsnReadThread1.inter = this;
        new Thread(t1).start();

        CsnReadThread2.ctx = ctx;
        CsnReadThread2.inter = this;
        new Thread(t2).start();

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
        // Only the count matters; the code and bytes passed in are ignored, since getKey reads the
        // threads' csn fields directly.
        latch.countDown();
    }

    @Override
    public void onReadThread2Completed(int n, byte[] csn) {
        latch.countDown();

    }
}
