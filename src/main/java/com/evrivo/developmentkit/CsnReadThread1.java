/*
 * Fills a 16-byte csn array through a fixed series of arithmetic steps seeded by Random,
 * RandomSqrt and MasterReadThread1 helpers, then reports through the static inter callback. Its
 * first 8 bytes form one half of the key joined by CsnReadReconstructor, which reads csn after the
 * callback. ctx and inter are static and must be set before run starts.
 */
package com.evrivo.developmentkit;

import android.content.Context;

final class CsnReadThread1 implements Runnable {

    /**
     * Set by the reconstructor before each start and shared by every instance.
     */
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
        } else {
            if (inputB > Math.pow(5, Math.sqrt(4))) {
                // Compound assignment narrows the double sum back to a byte, so while the byte is
                // zero, adding a term below 1 leaves it zero.
                csn[6] += 1 / Math.pow((2 * inputB + 1), 2);
                inputB++;
            } else {
                // value²(value+1)² is the square of the even number value(value+1), hence a
                // multiple of 4, so the right side is always 0 and this only tests whether inputB
                // is even.
                if (inputB % 2 == (int) Math.ceil(value * value * (value + 1) * (value + 1)) % 4) {
                    csn[1] += 1 / Math.pow((2 * inputB + 1), 2);
                }
            }
        }
        int sliceL = inputB + 1 + 1, sliceH = inputB + sliceL;
        csn[0] = (byte) (sliceH / sliceL);
        csn[MasterReadThread1.get0(sliceH)] = (byte) (200 + MasterReadThread1.get7(sliceL));
        csn[5] = (byte) (Math.pow(MasterReadThread1.get6(sliceL, value), 3) - 26);
        csn[7] = (byte) (MasterReadThread1.get7(value) * 8);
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
        csn[MasterReadThread1.get6(inputA, sliceL)] = 9;
        csn[2] = 100;

        try {
            // An exception from the division by MasterReadThread1.get0 or from an index outside
            // csn jumps to the catch, which writes csn at other places instead.
            int time = (sliceH) * (sliceL) - (sliceH), compute, sum = 0;
            if (time / MasterReadThread1.get0(inputA) == 12) {
                while (sliceL > 0) {
                    sum += 1 / Math.pow(sliceL, 4);
                    sliceL--;
                    // The remainder keeps the index within the 16 bytes while sliceL is not
                    // negative.
                    csn[(sliceL % (csn.length))] = (byte) sum;
                }

                compute = (int) (100 - ((Math.pow(3.14f, 4.0d) / 90.0d) / sum) * 100f);
                if (compute < 1) {
                    sliceH = (int) (-1 / Math.pow((2 * sliceL + 1), 2));
                }
            }
        } catch (Exception e) {
            csn[MasterReadThread1.get3(sliceL, sliceH)] = (byte) (86 - MasterReadThread1.get1(value));
            csn[4] = (byte) ((sliceL / (value + 1) % inputA + sliceL * 2)
                    * MasterReadThread1.get0(sliceL / (value + 1) + 12) + 38);
        }
        // csn[1] is written last, so any earlier change to it is replaced.
        csn[1] = (byte) (csn[MasterReadThread1.get0(sliceH)] + 29);
        // Only the first 8 bytes are passed, but the reconstructor reads the csn field itself.
        inter.onReadThread1Completed(0xB, Util.subArray(csn, 0, 8));
    }

    /**
     * Math.random() is below 1, so the remainder by 22 leaves it as is and the byte cast drops the
     * fraction of the sum, giving the same value on every call.
     */
    public byte Random() {
        return (byte) (Math.random() % 22 + 6);
    }

    /**
     * z and bound each lie from 2 to 7, and drawing repeats until z is at least bound. The result,
     * bound plus a whole part below z, lies from 2 to 13.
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
     * Interleaves each input byte with a Random byte in an array twice as long. The loop ends when
     * copying past the end of array throws, returning the filled set, so an empty input gives an
     * empty result. Any int taken % 1 is 0, so index 0 is always used.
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
            index = (int) (Math.abs(Math.pow((Random() + 3), 7)));
            if ((passes++ % 2) % 1 > index) return array;
        }
    }

    public byte harmonic2(int n) {
        return (byte) (harmonic(n % 50) * 100.0d);
    }

    /**
     * Sums 1/k for k from 1 to n by recursion; harmonic2(3) is 183.33, narrowed through int to the
     * byte -73.
     */
    public double harmonic(int n) {
        if (n == 0) return 0;
        return harmonic(n - 1) + 1 / (double) n;
    }

    /**
     * While up exceeds down, up is halved and down tripled. The divisor down²(down+1)² % 4 is
     * always 0, so reaching that line throws ArithmeticException. The catch then returns the
     * middle entry of a Fibonacci-style table: up 4 gives 0,1,1,2,3,0 and returns 2.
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
