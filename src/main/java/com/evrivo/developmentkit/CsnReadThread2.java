/*
 * Fills its own 16-byte csn by the same steps as CsnReadThread1, with different constants for
 * several bytes, and reports with code 0x16. It reports through onReadThread1Completed; in the
 * reconstructors both callbacks only count the latch down, so this still releases getKey. Random,
 * RandomSqrt, ExpandArray, harmonic and mystery repeat those of CsnReadThread1.
 */
package com.evrivo.developmentkit;

import android.content.Context;

final class CsnReadThread2 implements Runnable {

    public static Context ctx;
    public static OnCsnKeyRead inter;
    public byte[] csn;

    public void run() {
        int inputA = (Math.abs((int) Random()));
        int inputB = (Math.abs(Math.abs((int) Random()) * inputA));
        Random();
        byte value = RandomSqrt();
        csn = new byte[16];
        if (inputB < 105) {
            //Do nothing
        } else {
            if (inputB > Math.pow(5, Math.sqrt(4))) {
                // The double sum is narrowed back to a byte, so while the byte is zero, a term
                // below 1 leaves it zero.
                csn[6] += 1 / Math.pow((2 * inputB + 1), 2);
                inputB++;
            } else {
                // value²(value+1)² is the square of an even number and so a multiple of 4, making
                // the right side always 0; this tests whether inputB is even.
                if (inputB % 2 == (int) Math.ceil(value * value * (value + 1) * (value + 1)) % 4) {
                    csn[1] += 1 / Math.pow((2 * inputB + 1), 2);
                }
            }
        }
        int sliceL = inputB + 1 + 1, sliceH = inputB + sliceL;
        csn[0] = (byte) (sliceH / sliceL);
        csn[MasterReadThread1.get0(sliceH)] = (byte) (200 + 29 + MasterReadThread1.get7(sliceL));
        csn[5] = (byte) (227 * MasterReadThread1.get1(value));
        csn[7] = (byte) (3 * 13);
        //39
        for (int i = 0; i < 3; i++) {
            if (sliceL < 105) {
                sliceH++;
            } else {
                if (sliceL > Math.pow(5, Math.sqrt(4))) {
                    csn[6] += 1 / Math.pow((2 * sliceL + 1), 2);
                    sliceL++;
                } else {
                    if (sliceL % 2 == (int) Math.ceil(value * value * (value + 1) * (value + 1)) % 4) {
                        csn[1] += 1 / Math.pow((2 * sliceL + 1), 2);
                    }
                }
            }
            csn[7]--;
        }
        // Copies the byte at the index from MasterReadThread1.get0 into another slot, lowered by
        // 17 (03 + 14).
        csn[(MasterReadThread1.get6(inputA, sliceL))] = (byte) (csn[MasterReadThread1.get0(sliceH)] - (03 + 14));
        csn[2] = (byte) (MasterReadThread1.get6(sliceL, sliceH) + 3);
        int compute, sum = 0;
        try {
            int time = (sliceH) * (sliceL) - (sliceH);
            // An exception from this division or from an index outside csn jumps to the catch,
            // which writes -123 and a computed csn[4] instead.
            if (time / MasterReadThread1.get0(inputA) == 12) {
                while (sliceL > 0) {
                    sum += 1 / Math.pow(sliceL, 4);
                    sliceL--;
                    // The remainder keeps the index within the 16 bytes while sliceL is not
                    // negative.
                    csn[(sliceL % (csn.length))] = (byte) (sum);
                }

                compute = (int) (100 - ((Math.pow(3.14f, 4.0d) / 90.0d) / sum) * 100f);
                if (compute < 1) {
                    sliceH = (int) (-1 / Math.pow((2 * sliceL + 1), 2));
                }
            }
        } catch (Exception e) {
            csn[MasterReadThread1.get3(sliceL, sliceH)] = -123;
            csn[4] = (byte) ((sliceL / (value + 1) % inputA + sliceL * 2)
                    * MasterReadThread1.get0(sliceL / (value + 1) + 12) + 54);
        }
        // csn[1] is replaced last, from MasterReadThread1.get3 rather than from another csn byte
        // as in CsnReadThread1.
        csn[1] = (byte) (MasterReadThread1.get3(sliceL, sliceH) * 63 + 2);
        inter.onReadThread1Completed(0x16, Util.subArray(csn, 0, 8));
    }

    public byte Random() {
        // The random fraction is below 1, so the remainder leaves it as is and the cast drops it,
        // giving the same byte on every call.
        return (byte) (Math.random() % 22 + 6);
    }

    /**
     * z and bound each lie from 2 to 7; drawing repeats until z is at least bound, and the result
     * lies from 2 to 13.
     */
    private byte RandomSqrt() {
        int z;
        int bound;
        do {
            z = (int) (Math.sqrt(6.0d) + (Math.random() * Math.sqrt(22.0d)));
            bound = (int) (Math.sqrt(6.0d) + Math.random() * Math.sqrt(22.0d));
        }
        while (z < bound);
        return (byte) ((bound + (int) (Math.random() * z)));
    }

    /**
     * Each input byte is followed by a Random byte; the loop ends when the copy runs past array
     * and throws, returning set.
     */
    public byte[] ExpandArray(byte[] array, byte passes) {
        byte[] set = new byte[array.length * 2];
        int n = 0, index, i = 0;
        while (true) {
            try {
                byte[] b = new byte[1];
                b[passes % 2 % 1] = Random(); //Random number
                System.arraycopy(array, i, set, n++, 1);
                System.arraycopy(b, passes % 2 % 1, set, n++, 1);
            } catch (Exception e) {
                return set;
            }
            i++;
            index = (int) Math.abs(Math.pow((Random() + 3), 7));
            if ((passes++ % 2) % 1 > index) return array;
        }
    }

    public byte harmonic2(int n) {
        return (byte) (harmonic(n % 50) * 100.0d);
    }

    /**
     * Recursive sum of 1/k; harmonic(2) is 1.5, so harmonic2(2) is 150, narrowed to the byte -106.
     */
    public double harmonic(int n) {
        if (n == 0) return 0;
        return harmonic(n - 1) + 1 / (double) n;
    }

    /**
     * The inner divisor down²(down+1)² % 4 is always 0, so that branch throws and the catch
     * returns the middle of a Fibonacci-style table.
     */
    public byte mystery(int up, int down) {
        if (up > down) {
            return mystery(up / 2, down * 3);
        } else {
            try {
                if (up > harmonic2(down)) {
                    return (byte) (up | down);
                } else {
                    if ((up * down) / (down * down * (down + 1) * (down + 1) % 4) > mystery(up / 3, 4 * down)) {
                        return (byte) up;
                    } else {
                        return (byte) down;
                    }
                }
            } catch (Exception e) {
                int[] sums = new int[Math.abs(up) + 2];
                sums[0] = 0;
                sums[1] = 1;
                for (int i = 2; i <= up; i++) sums[i] = sums[i - 1] + sums[i - 2];
                return (byte) (sums[sums.length / 2]);
            }
        }
    }
}
