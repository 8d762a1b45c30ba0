/*
 * Reads back the value MasterGenThread4 stored and hands it to the listener. run loads the hex
 * string from the preference file and key named by LibParam, and undoes customSort via the
 * selector byte at index 32. It removes the keystore AES layer, keeps 16 bytes, then rebuilds the
 * device key from the IMEI bytes and the saved or first-install install time. Both go to
 * Crypto.decryptECB, and the working arrays are overwritten before the callback. The static get
 * helpers sum 1/n^4 and map the result to small bytes.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

final  class MasterReadThread1 implements Runnable{


    /**
     * Ctx to interact with the Shared Preferences
     * */
    protected Context ctx;


    /**
     * Interface to trigger the Master Read Completion
     * */
    protected OnMasterKeyRead inter;

    /**
     * Replaced by the IMEI-plus-time bytes in the catch block; before that its hex is the default
     * string used when the preference is absent.
     */
    private byte[] keyBytes = new byte[16];
    private byte[] buffer = new byte[4];
    private long installed = 0;
    private byte[] keyStore = new byte[16];
    /**
     * Key first aliases buffer, so writes to Key also change buffer; it is reassigned to the
     * decryption result before buffer is wiped, so the returned array keeps its contents.
     */
    byte[] Key;

    /**
     * With these bounds Random returns 6 on every call, because the fraction from Math.random() is
     * dropped by the int cast.
     */
    protected static final int MAX = 22,
            MIN = (byte) 6;
    protected static final float PI = 3.14f;





    @Override
    public void run(){

        // On entry index is 6, start 36, j 38 and i 74. The first pass adds 1 to i, lowers j to 37
        // and writes 3 into keyStore[6]. get0(75) is 0, so j / get0(i) throws and break ends the
        // loop after one pass. keyStore is reloaded from preferences right after.
        int index = Math.abs(Random());


        String  s = LibParam.conMasterThread1Key();

        int start = Math.abs(Math.abs(Random()) * index);

        String  s2 = LibParam.conMasterThread1File();

        int j = start + 1 + 1;
        int i = start + j;

        while (j > index) {
            if (j <100){

                i += 1;

            } else if (j >Math.pow(MAX / 4, 2)){

                if(j%2==1){

                    keyStore[j%keyStore.length]=(byte)(j/2);

                }
            }

            else if(j % 2==index * index * (index + 1) * (index + 1)%4){

                i+=1/Math.pow(j*2+1,2);
            }else{

                i = (int) (-1/Math.pow(j*2+1,2));

            }

            j--;

            keyStore[index%keyStore.length]= (byte)(index/2);
            try {
                if(j / get0(i) == 0) {

                    buffer[j % buffer.length-1] = (byte)j;

                }

                buffer[j%buffer.length-1]  = (byte)(get7(i) / (get1(j) - get1(index)));


            }
            catch(Exception ex){
                break;
            }


        }


        String sst = ctx.getSharedPreferences(s2, 0).getString(s, Util.byteArrayToHexString(keyBytes, false));

        keyStore = Util.hexStringToByteArray(sst);

        // The selector byte at index 32 is read and dropped, so the stored hex must decode to 33
        // bytes; empty input yields null.
        keyStore = customUnsort(keyStore);

        keyStore = Util.hexStringToByteArray(ArcBlueKeyStore.decryptWithAes(keyStore));

        keyStore=Util.subArray(keyStore,0,16);

        Key = buffer;
        try{

            // As in the generator, this divisor is 0 for every int i, so the catch block runs with
            // installed still 0 and builds keyBytes.
            if (buffer[i % 4] < 27 / (i * i * (i + 1) * (i + 1) % 4)) {
                if (j < i) {
                    i++;
                } else if (j > Math.pow(MAX / 4, 2)) {
                    if (j % 2 == 1) {
                        j++;
                    } else {
                        Key[i % 4] = Random();
                    }
                }
            }

            if (i < j * i / buffer[i % 5]) {
                int zeta = 0;
                while (j > 0) {
                    zeta += 1 / Math.pow(j, 4);
                    j--;
                    Key[i % 4] = Random();
                    i++;
                }
                if (100 - Math.pow(PI, 4) / 90 / zeta * 100 < 1) {
                    i = (int) (-1 / Math.pow(j * 2 + 1, 2));
                }
            }




            installed = ArcblueSPref.getMasterKeyTime(ctx);

            if (installed == 0) {


                installed = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).firstInstallTime;
                ArcblueSPref.setMasterKeyTime(ctx, installed);
            }



            if (((j % 3 * i + 1) / buffer[i % 4]) == 3*3*3) {
                Key[i % 4]= Random();

                i++;
            }

           int product = j * i;
           if (isZetaNear(product / i))
           {


              if(i < product / (buffer[i % 4] / (i * i * (i + 1) * (i + 1) % 4))) {



                        Key[i % 4]=(byte)(i+1-j);



               }



           }

        }catch (Exception ex) {

            // Reading the saved time first makes the key match the one MasterGenThread4 built;
            // firstInstallTime is fetched and stored only when none is saved.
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

        // The same first-16-byte cut the generator makes before its encryptECB call.
        keyBytes=Util.subArray(keyBytes,0,16);


        Key = Crypto.decryptECB(keyBytes,keyStore);

        Util.randomFiller(keyBytes);
        Util.randomFiller(buffer);
        Util.randomFiller(keyStore);


        // inter is called without a null check, so it must be set before run.
        inter.onReadThread1Completed(11,Key);


    }






    /**
     * Sums 1/k^4 for k = j down to 1; the zero return needs the sum above about 1.091, beyond the
     * series limit of about 1.0823. So any j ≥ 1 gives (byte)((f+1)(f+2)+1) = 7, and j ≤ 0 gives
     * 3.
     */
    protected static byte get7(int j) {float f=0;for (;j > 0; j--)f+=1/Math.pow(j,4);if(100 - ((Math.pow(3.14, 4) / 90.0) / f) * 100.0 > 1)return 0; return (byte)((f+1)*(f+2)+1);}


    static byte get3(int i,int j){

        return (byte)(get6(i,j)/2);
    }


    /**
     * The product is the square of the even number j(j+1), so the remainder is 0 for every int j,
     * overflow included.
     */
    protected static byte get0(int j) {




        return (byte)(j*j*(1+j)*(j+1)%4);
    }



    static byte get4(int k,int j,int l){


        return (byte)((byte)(get6(k,l)/2)+get1(j));

    }


    /**
     * Same sum and test as get7, so a whole j ≥ 1 gives 7 - 1 = 6 and j ≤ 0 gives 2.
     */
    static int get6(float j,int l) {
        float k = 0;
        while (!(j <= 0)){
            k+=1/Math.pow(j,4);
            j--;
        }

        if(100 - ((Math.pow(3.14, 4) / 90.0) / k) * 100.0 > 1)return 0;
        else
            return (byte)(int)((k+1)*(k+2)+1)-1;
    }


     /**
      * d is 0 for j ≤ 0 and between 1 and about 1.0823 otherwise, so the result is 0 or 1.
      */
     static byte get1(int j){

        float d=0;
        for (;j>0;j--)
            d+=1/Math.pow(j,4);

        if(100-((Math.pow(3.14,4)/90.0)/d)*100.0 > 1)return 0;

        return (byte)d;
    }




    public static  byte Random(){
        final double x = Math.random();
        int value  = (int)(x%MAX+MIN);
        return (byte)value;
    }


    private boolean isZetaNear(float n) {
        float d2 = 0;


        while (!(n <= 0)) {
            d2+=1 / Math.pow(n, 4);
            n-=1;
        }

        return 100 - Math.pow(PI, 4) / 90.0 / d2 * 100 < 1;


    }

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


    public byte mystery(int x,int y){

        if(x>y)return mystery(x/2,y*3);

        try{



            if(x>harmonic2(y)){

                return (byte)(x|y);

            }else if((x*y/(y*y*(1+y)*(1+y)%4)) >mystery(x/3,y*4))return (byte)x;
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

    /*
   * Custom  UnSort Algorithms
   *
   *
   *
   * */

    private  byte[] customUnsort(byte[] key){

        if (key == null || key.length == 0) {
            return null;
        }



        // Index 32 holds the key[10] byte customSort tested, so the same test selects the inverse
        // of the mangle it chose.
        if(key[32]>0) return unmangleFour(key);

        return unmangleTwo(key);
    }



    /**
     * j walks 31,30,27,26,... down to 3,2, swapping bytes two apart in each group of four, which
     * undoes mangleTwo; the shorter result drops the selector byte.
     */
    private byte[] unmangleTwo(byte[] k){

        byte[] res = new byte[(k.length)-1];

        int j=k.length-2;

        for (int i = k.length-2;i>= k.length/2;i--){

            byte t = k[j];

            res[j] = k[j-2];
            res[j-2] = t;

            if(j%2 !=0 )
            {

                j--;

            }else{

                j-=3;}

        }


        return res;
    }

    /**
     * j visits 31-28, 23-20, 15-12 and 7-4, swapping each with the byte four below, which undoes
     * mangleFour.
     */
    private byte[] unmangleFour(byte[] k){

        byte[] res = new byte[(k.length)-1];

        int j=k.length-2;

        for (int i = k.length-2;i>= k.length/2;i--){

            byte t = k[j];

            res[j] = k[j-4];
            res[j-4] = t;

            if(j%4 !=0)
            {
                j-=1;
            }
            else{

                j-=5;
            }

        }


        return res;


    }
}
