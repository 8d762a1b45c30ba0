package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Computes the second half of the CSN write key, the same on every run, and reports it under
 * id 0x16 like CsnReadThread2.
 */
final class CsnWriteThread2 implements Runnable {

    public static Context ctx;
    public static OnCsnKeyRead inter;
    public byte[] csn;

    @Override
    public void run() {
        // Random() always returns 6, so a is 6 and b is 44.
        int a = Math.abs(MasterReadThread1.Random());
        int b = a * a + get8((byte) a);
        csn = new byte[8];
        for (int i = 0; i < csn.length; i++) {
            csn[i] = (byte) (b * (i + MasterReadThread1.get3(a, b)) + MasterReadThread1.get7(b) * get8((byte) i));
        }
        inter.onReadThread1Completed(0x16, Util.subArray(csn, 0, 8));
    }

    /**
     * Returns 8 for j >= 1 and 3 otherwise.
     */
    static byte get8(byte j) {
        return (byte) (MasterReadThread1.get7(j) + MasterReadThread1.get1(j));
    }
}
