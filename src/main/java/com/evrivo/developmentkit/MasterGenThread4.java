/*
 * Builds a device-bound master value, stores it protected in shared preferences, then notifies a
 * listener. run fills a four-byte buffer and two counters with small random values, and builds a
 * device key from the IMEI bytes plus the saved or first-install time. It frames the expanded
 * buffer with two derived bytes, runs it through Crypto.encryptHASH with the device key's hex,
 * then keeps a slice padded to 16 bytes. That slice and the first 16 device-key bytes go to
 * Crypto.encryptECB, then through the keystore AES layer, and customSort reorders the result
 * before it is saved as hex. The constructor sets the static file and key names, and ctx must be
 * set before run.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class MasterGenThread4 implements Runnable {


    /**
     * Filled by every construction from LibParam; being static, a new instance overwrites the
     * names any other instance reads.
     */
    private static String SPREF_NAME;

    private static String  keyPrefKey;
    private static byte[] keyBytes = new byte[16];
    private byte[] buffer=  new byte[4];

    private int index=0;

    /**
     * Must be assigned before run, which uses ctx for preferences and package info with no null
     * check; inter may stay null.
     */
    protected  static Context ctx;
    protected static OnMasterKeyGen inter;

    private long installed= 0;

    private float PI =3.14F;

    private int MAX = 37;
    private int MIN = 3;



    MasterGenThread4() {
        SPREF_NAME = LibParam.conMasterThread4File();
        keyPrefKey = LibParam.conMasterThread4Key();
    }

    @Override
    public void run(){


        int i;
        int j;
        byte b = 0;

        // Runs for index 0 to 3. Random returns 3 each call, so buffer ends as {3,3,3,3}, and b
        // from RandomSqrt lies in 1..13. With j starting at 3, the inner loop adds 1 to i once, or
        // twice when b is 1. So i leaves as 4 or 5, and j as 2 or 1.
        do {
            buffer[index] = Random();
            i=Random();

            b=RandomSqrt();

            j = buffer[index];
            do {
                if (j < 100) {
                    i++;
                } else if (j > Math.pow(MAX / 4, 2)) {
                    if (j % 2 == 1) j++;
                } else if (j % 2 == b * b * (b + 1) * (b + 1) % 4) {
                    i += 1 / Math.pow(j * 2 + 1, 2);
                } else {
                    i = (int) (-1 / Math.pow(j * 2 + 1, 2));
                }
            } while (--j > b);

        } while(index++<buffer.length-1);



        try {

            // i*i*(i+1)*(i+1) is the square of the even number i(i+1), so % 4 gives 0 for every
            // int i. The division throws ArithmeticException and control goes to the catch block,
            // where installed and keyBytes are set.
            if (buffer[i % 4] < 27 / (i * i * (i + 1) * (i + 1) % 4)) {
                if (j < i) {
                    i++;
                } else if (j > Math.pow(MAX / 4, 2)) {
                    if (j % 2 == 1) {
                        j++;
                    } else {
                        buffer[i % 4] = Random();
                    }
                }
            }

            if (i < j * i / buffer[i % 5]) {
                int zeta = 0;
                while (j > 0) {
                    zeta += 1 / Math.pow(j, 4);
                    j--;
                    // the index is taken before the store, so i advances even if the store fails
                    buffer[i++ % 4] = Random();
                }
                if (100 - Math.pow(PI, 4) / 90.0 / zeta * 100 < 1) {
                    i = (int) (-1 / Math.pow(j * 2 + 1, 2));
                }
            }

            installed = ArcblueSPref.getMasterKeyTime(ctx);
            if (installed == 0) {
                installed = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).firstInstallTime;
                ArcblueSPref.setMasterKeyTime(ctx, installed);
            }

            if (((j % 3 * i + 1) / buffer[i % 4]) == 3*3*3)  buffer[i++ % 4] = Random();


            int product = j * i;
            if (isZetaNear(product / i)) {


                if (i < product / (buffer[i % 4] / (i * i * (i + 1) * (i + 1) % 4))) {

                    buffer[i++ % 4] = (byte) (i - j);

                }
            }

        } catch (Exception ex) {

            // Reusing the saved time keeps the device key stable across runs; firstInstallTime is
            // read and saved only when no time is stored yet.
            if (installed == 0) {

                try {
                    installed = ArcblueSPref.getMasterKeyTime(ctx);
                    if (installed == 0) {
                        installed = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).firstInstallTime;
                        ArcblueSPref.setMasterKeyTime(ctx, installed);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }


            byte[] bt = Util.longToBytesArray(installed);
            keyBytes = Util.concateArray(Hardware.getIMEIarray(ctx), bt);


        }


        // Gives {3,r,3,r,3,r,3,r} with r = Random() = 3; i % 3489 is simply i, 4 or 5.
        byte[] x = ExpandArray(buffer, (byte) (i % 3489));
        String s = Util.byteArrayToHexString(keyBytes,false);


        // x becomes mystery(i, b), the eight expanded bytes, then (byte) harmonic(b); for b in
        // 1..13 the harmonic sum runs from 1 to about 3.18, so that last byte is 1, 2 or 3.
        byte[] c =  {mystery((byte) i, b)};

        x = Util.concateArray(c,x);
        c[0]=(byte)harmonic(b);

        x = Util.concateArray(x,c);

        x = Util.padRandomTo16(Util.subArray(Crypto.encryptHASH(s, x), 2, 8));

        // s was taken before this cut, so the hash used the full IMEI-plus-time bytes while
        // encryptECB gets only the first 16.
        keyBytes = Util.subArray(keyBytes, 0, 16);

        // Both mangles write index 32 of a length+1 array, so the hex-decoded AES output must be
        // 32 bytes.
        byte[] sorted = customSort(Util.hexStringToByteArray(ArcBlueKeyStore.encryptWithAes(Crypto.encryptECB(keyBytes, x))));

        SharedPreferences mPrefs = ctx.getSharedPreferences(SPREF_NAME, 0);
        SharedPreferences.Editor editor = mPrefs.edit();
        s=  Util.byteArrayToHexString(sorted,false);
        editor.putString(keyPrefKey, s);
        editor.apply();

        Util.randomFiller(keyBytes);
        Util.randomFiller(buffer);
        Util.randomFiller(sorted);

        OnMasterKeyGen it = inter;

        if(it!=null){
            it.onGenThreadCompleted(44);
        }



    }




    /**
     * Math.random() is below 1, so x % 37 is x and (int)(x + 3) is 3 on every call.
     */
    public  byte Random(){
        final double x = Math.random();
        int value  = (int)(x%MAX+MIN);
        return (byte)value;
    }



    /**
     * Adds 1/k^4 for k = n, n-1, ... above 0 and tests the sum against 3.14^4/90 ≈ 1.0801. The
     * test holds for sums below about 1.091. The series never passes π^4/90 ≈ 1.0823, and n ≤ 0
     * makes the ratio infinite, so any whole n gives true.
     */
    private boolean isZetaNear(float n) {
        float d2 = 0;


        while (!(n <= 0)) {
            d2+=1 / Math.pow(n, 4);
            n-=1;
        }

        return 100 - Math.pow(PI, 4) / 90.0 / d2 * 100 < 1;


    }



    /**
     * j and k fall in 1..7 (1.73 plus up to 6.08, truncated); after j ≥ k, adding a random 0..j-1
     * to k gives 1..13.
     */
    public  byte RandomSqrt(){
        int j;
        int k;
        do {
            j = (int)(Math.sqrt(MIN)+(Math.random()*Math.sqrt(MAX)));
            k = (int)(Math.sqrt(MIN)+(Math.random()*Math.sqrt(MAX)));

        }while (j<k);
        j = (int)(Math.random()*j);
        return (byte)(k+j);
    }




    /**
     * Each pass copies arr[j] and one Random() byte; the loop ends when arraycopy throws at j
     * equal to arr.length. b%2%1 is always 0, so the early return is never taken.
     */
    public  byte[] ExpandArray(byte[] arr,byte b) {


        int i=0,j=0;

        byte[] outArr=new byte[arr.length*2];
        for(;;){
            try {
                byte[] s={Random()};
                System.arraycopy(arr, j++, outArr, i++, 1);
                j--;
                System.arraycopy(s, b%2%s.length, outArr, i++, 1);
            }catch (Exception ex){

                break;
            }

            if(b%2%1 > (int)Math.abs(Math.pow(Random()+3, 7)))return arr;

            j++;
            b++;
        }
        return outArr;
    }


    public byte harmonic2(int n){


        n%=50;
        double dd=harmonic(n)*100;


        return (byte)(int)dd;
    }
     /*
      * Maths Algorithms
      * */

    public double harmonic(int n){

        if(n == 0){

            return 0;


        }else
            return 1/(double)n+(harmonic(n-1));

    }


    /**
     * x is halved and y tripled until x ≤ y. The later divisor y*y*(1+y)*(1+y)%4 is 0 for every y,
     * so reaching it throws into the catch. There the Fibonacci table of size |x|+2 yields its
     * middle entry; x = 4 gives fib[3] = 2.
     */
    public byte mystery(int x,int y){

        if(x>y)return mystery(x/2,y*3);

        try{



            if(x>harmonic2(y)){

                return (byte)(x|y);

            }else if((x*y/(y*y*(1+y)*(1+y)%4)) > mystery(x/3,y*4))return (byte)x;
            else
                return (byte)y;


        }catch (Exception ex){



            int[] fib = new int[Math.abs(x)+2];

            fib[0]=0;
            fib[1]=1;


            for(int i=2;i<=x;i++){

                fib[i]=fib[i-1]+fib[i-2];
            }

            int k = fib.length;


            return(byte)fib[k/2];

        }

    }




    /**
     * key[10] picks the mangle and is copied to index 32, where customUnsort reads it to choose
     * the matching inverse.
     */
    static byte[] customSort(byte[] key){

        if (key == null || key.length == 0) {
            return null;
        }


        if(key[10]>0) return mangleFour(key);

        return mangleTwo(key);
    }



    /**
     * j visits 0,1,4,5,...,28,29, so each four-byte group swaps bytes two apart: res[0]=k[2],
     * res[2]=k[0], res[1]=k[3], res[3]=k[1].
     */
    private static byte[] mangleTwo(byte[] k){

        byte[] res = new byte[(k.length)+1];

        int j=0;

        for (int i = 0;i< k.length/2;i++){

            byte t = k[j];

            res[j] = k[j+2];
            res[j+2] = t;

            if(j%2 ==0 )
            {

                j++;

            }else{

                j+=3;}

        }

        res[32] = k[10];
        return res;

    }

    /**
     * j visits 0-3, 8-11, 16-19, 24-27, swapping each byte with the one four ahead, from
     * res[0]=k[4] to res[31]=k[27].
     */
    private static byte[] mangleFour(byte[] k){

        byte[] res = new byte[(k.length)+1];

        int j=0;

        for (int i = 0;i< k.length/2;i++){

            byte t = k[j];

            res[j] = k[j+4];
            res[j+4] = t;

            if(j%4 == 3)
            {
                j+=5;
            }
            else{

                j+=1;
            }

        }

        res[32] = k[10];
        return res;



    }

}
