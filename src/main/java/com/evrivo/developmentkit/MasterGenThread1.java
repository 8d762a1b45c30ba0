/*
 * Runs on its own thread to build a key from the device IMEI and the app's first-install time,
 * pass it through Crypto, ArcBlueKeyStore and a byte shuffle, and save it as hex in private
 * SharedPreferences. ctx must be set before the thread starts. The try block in run() always ends
 * in an exception, because a later divisor is always zero, so the key is assembled in the catch.
 * That catch also starts MasterGenThread2 with the same ctx and callback, and when run() ends it
 * reports code 11 through inter.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

final class MasterGenThread1 extends Thread {

    /**
     * Must be set before start(); it is used for preferences, package info and the IMEI, and is
     * handed on to MasterGenThread2.
     */
    public Context ctx;

    /**
     * Replaced in run()'s catch by the IMEI bytes followed by the install-time bytes, before it is
     * used.
     */
    private static byte[] sessionKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private byte[] buffer = new byte[4];
    private int index = 0;
    /**
     * Overwritten in run() by the stored master-key time or, on first use, by the package's
     * firstInstallTime.
     */
    private long installed = 29;

    private final int MAX = 50, MIN = 3;
    /**
     * Being static, one callback is shared by every instance and is also copied to
     * MasterGenThread2.
     */
    protected static OnMasterKeyGen inter;

    MasterGenThread1() {
        super();
    }

    public void run() {
        byte[] result;
        String file = LibParam.conMasterThread1File();
        String key = LibParam.conMasterThread1Key();

        int res, i, j, remainder = 0, k;
        // Fills the four buffer bytes; for each one the inner loop changes only res and i, which
        // feed the checks below.
        do {

            buffer[index] = Random();
            res = Random();
            k = Random();
            j = k / 4 + 1;
            i = buffer[index];
            do {

                if (i < 100) {
                    ++res;
                } else if (i > Math.pow(MAX / 4, 2)) {
                    if (i % 2 == 1) {
                        ++i;
                    }
                } else {
                    // j*j*(j+1)*(j+1) is the square of j(j+1), which is even, so the modulo is
                    // always 0 and this test reduces to i being odd.
                    if (i % 2 != (j * j * (j + 1) * (j + 1) % 4)) {
                        res = (int) ((double) -1 / Math.pow((2 * i + 1), 2));
                    } else {
                        res += (double) 1 / Math.pow((2 * i + 1), 2);
                    }
                }
                i--;

            } while (i > j);
            index++;

        } while (index < 4);
        result = buffer;

        try {

            remainder = i * res;
            if ((j) < (remainder / result[res % 4])) {
                result[res % 4] = Random();
                res++;
            }

            if (((i % 3) * j + 1) / result[res % 4] == 13) {
                result[res % 4] = Random();
                res++;
            }

            // When ArcblueSPref returns 0, the package's first install time is used and saved, so
            // later runs reuse the same value.
            installed = ArcblueSPref.getMasterKeyTime(ctx);
            if (installed == 0) {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
                installed = pi.firstInstallTime;
                ArcblueSPref.setMasterKeyTime(ctx, installed);
            }



            remainder = i * res;
            // The square of res(res+1) modulo 4 is 0 here too, so this division throws
            // ArithmeticException if reached; an earlier zero divisor also lands in the catch.
            if ((j) < (remainder / (result[res % 4] / (res * res * (res + 1) * (res + 1) % 4)))) {
                result[res % 4] = Random();
                res++;
            }

            if (result[res % 4] < ((27) / (res * res * (res + 1) * (res + 1) % 4))) {
                result[res % 4] = Random();
            }

            buffer = result;

        } catch (Exception e) {

            byte[] key_timestamp = Util.longToBytesArray(installed);
            byte[] nolock_key = Hardware.getIMEIarray(ctx);

            sessionKey = Util.concateArray(nolock_key, key_timestamp);

            // The second generator receives ctx and inter through static fields, so both are
            // assigned before its thread starts.
            MasterGenThread2 secondGen = new MasterGenThread2();
            MasterGenThread2.ctx = ctx;
            MasterGenThread2.inter = inter;
            new Thread(secondGen).start();
        }

        // ExpandArray interleaves each buffer byte with a Random() byte, doubling the length; one
        // byte from mystery is put in front and the truncated harmonic number of j at the end.
        byte[] array = ExpandArray(result, (byte) (res % 2000));
        byte[] newByte = {mystery((byte) res, (byte) j)};

        array = Util.concateArray(newByte, array);
        newByte[0] = (byte) harmonic(j);
        array = Util.concateArray(array, newByte);

        newByte = Crypto.encryptHASH(Util.byteArrayToHexString(sessionKey, false), array);

        newByte = Util.padRandomTo16(Util.subArray(newByte, 2, 8));
        sessionKey = Util.subArray(sessionKey, 0, 16);

        // The ECB output is encrypted again by ArcBlueKeyStore, decoded from hex, shuffled by
        // customSort and stored as hex under the file and key names from LibParam.
        array = customSort(Util.hexStringToByteArray(ArcBlueKeyStore.encryptWithAes(Crypto.encryptECB(sessionKey, newByte))));

        SharedPreferences.Editor editor = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putString(key, Util.byteArrayToHexString(array, false));
        editor.apply();

        Util.randomFiller(sessionKey);
        Util.randomFiller(result);
        Util.randomFiller(array);

        if (inter != null)
            inter.onGenThreadCompleted(11);

    }

    public byte Random() {
        return (byte) ((Math.random() % MAX) + MIN);
    }

    /**
     * The break test compares (increment % 2) % 1, which is always 0, with a non-negative number,
     * so the loop runs until System.arraycopy reads past the input and throws, and the catch
     * returns result. Example: {a, b} becomes {a, r, b, r}, with r from Random().
     */
    public byte[] ExpandArray(byte[] array, byte increment) {
        byte[] result = new byte[array.length * 2];

        try {
            int tempArray1 = 0, tempArray2 = 0;
            while (true) {

                byte[] temp = new byte[1];
                temp[(increment % 2) % 1] = Random();

                System.arraycopy(array, tempArray1, result, tempArray2, 1);
                tempArray2++;
                System.arraycopy(temp, (increment % 2) % 1, result, tempArray2, 1);

                tempArray2++;
                tempArray1++;

                increment++;
                int i = (int) Math.abs(Math.pow((Random() + 3), 7));
                if ((increment % 2) % 1 > i) {
                    break;
                }
            }
        } catch (Exception e) {
            return result;
        }
        return array;
    }

    /**
     * Example: n = 2 gives 1.5 × 100 = 150, which wraps to -106 as a byte.
     */
    public byte harmonic2(int n) {
        double temp = harmonic(n % 50);
        return (byte) (temp * 100);
    }

    /**
     * Recursive sum 1 + 1/2 + … + 1/n, e.g. harmonic(3) ≈ 1.833; n must be non-negative for the
     * recursion to reach 0.
     */
    public double harmonic(int n) {
        if (n == 0)
            return 0;
        else
            return harmonic(n - 1) + (double) 1 / (double) n;
    }

    /**
     * Halves num1 and triples num2 while num1 is larger. When num1 is not above harmonic2(num2),
     * the divisor is the square of num2(num2+1) modulo 4, which is 0, so the division throws
     * before the recursive call and the catch returns a Fibonacci value.
     */
    public byte mystery(int num1, int num2) {

        if (num1 > num2) {
            return mystery(num1 / 2, (num2 * 3));
        }

        try {
            if (num1 > harmonic2(num2)) {
                return (byte) (num1 | num2);
            } else {
                if ((num1 * num2 / (num2 * num2 * (num2 + 1) * (num2 + 1) % 4)) > mystery((num1 / 3), num2 * 4)) {
                    return (byte) num1;
                } else {
                    return (byte) num2;
                }
            }
        } catch (Exception e) {
            //fall back to a Fibonacci value
            int N = num1;
            // Example: N = 6 gives length 8 holding 0, 1, 1, 2, 3, 5, 8, 0, and index 4 returns 3.
            int[] array = new int[Math.abs(N) + 2];
            array[0] = 0;
            array[1] = 1;
            for (int i = 2; i <= N; i++)
                array[i] = (array[i - 1] + array[i - 2]);
            return (byte) array[array.length / 2];

        }
    }

    /**
     * The sign of byte 10 picks the shuffle, so the input needs at least 11 bytes; both shuffles
     * write that byte at index 32, which needs a source of at least 32 bytes.
     */
    private byte[] customSort(byte[] source) {
        if (source == null || source.length == 0)
            return null;

        if (source[10] <= 0)
            return mangleTwo(source);
        else
            return mangleFour(source);
    }

    /**
     * For a 32-byte source, j visits 0, 1, 4, 5, … 28, 29 and swaps each with j + 2, so the two
     * pairs in every group of four change places.
     */
    private byte[] mangleTwo(byte[] source) {
        byte[] mainResult = new byte[(source.length + 1)];
        int j = 0;
        for (int i = 0; i < source.length / 2; i++) {

            byte temp = source[j];
            mainResult[j] = source[j + 2];
            mainResult[j + 2] = temp;
            if (j % 2 == 0)
                j++;
            else
                j = j + 3;
        }
        mainResult[32] = source[10];
        return mainResult;
    }

    /**
     * For a 32-byte source, j visits 0–3, 8–11, 16–19 and 24–27 and swaps each with j + 4,
     * exchanging the halves of every eight-byte group.
     */
    private byte[] mangleFour(byte[] source) {
        byte[] mainResult = new byte[source.length + 1];
        int j = 0;
        for (int i = 0; i < source.length / 2; i++) {

            byte temp = source[j];
            mainResult[j] = source[j + 4];
            mainResult[j + 4] = temp;
            if (j % 4 == 3)
                j = j + 5;
            else
                j++;
        }
        mainResult[32] = source[10];
        return mainResult;
    }

}
