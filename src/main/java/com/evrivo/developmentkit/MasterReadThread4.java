/*
 * Reads an encrypted key record from shared preferences and turns it into a 16-byte key handed to
 * the OnMasterKeyRead callback as requester 44. run() reverses a byte shuffle with customUnsort,
 * AES-decrypts the result through ArcBlueKeyStore and keeps the first 16 bytes. It then builds a
 * seed from the device IMEI and install time, ECB-decrypts those bytes with it, and wipes its
 * working buffers.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

final class MasterReadThread4 implements Runnable {	
	
	protected Context ctx;
	byte[] Key;
	private byte[] keySeed = new byte[16];
	private byte[] keyBuffer = new byte[16];
	protected OnMasterKeyRead inter;
	private long installed = 0;


	@Override
	public void run() {
		int aux1 = Math.abs(MasterReadThread1.Random());
		String sharedPrefsFile = LibParam.conMasterThread4File();
		int base = Math.abs(Math.abs(aux1) * (MasterReadThread1.Random()));
		String key = LibParam.conMasterThread4Key();
	
		int aux = base + 1 + 1;
		int idx = base + aux;

		if(aux < 100) {
			idx = idx + 1;
		}
		else if(aux > Math.pow(5, 2)) {
			if(aux%2 == 1) {
				aux++;
			}
		}
		else {
			if(aux%2 == ((aux1+1)*(aux1+1)*aux1*aux1)%4) {
				idx = (int) (idx + (1 / Math.pow(aux*2 +1, 2)));
			}
			else {
				idx = (int) (- (1 / Math.pow(aux*2 +1, 2)));
			}
		}
		aux--;
		keySeed[0] = (byte) (aux / MasterReadThread1.get4(aux1, idx, aux));
		if(Math.abs(keySeed[0]) > 6) {
			keySeed[0] = (byte) (idx / MasterReadThread1.get6(aux1, idx));
		}
		// When the preference is absent, the hex of keySeed, of which only the first byte has been
		// set, is decoded instead.
		String encrypted = ctx.getSharedPreferences(sharedPrefsFile, 0).getString(key,Util.byteArrayToHexString(keySeed,false));
		byte[] encryptedByte = Util.hexStringToByteArray(encrypted);
		encryptedByte = customUnsort(encryptedByte);
		String unenc = ArcBlueKeyStore.decryptWithAes(encryptedByte);
		byte[] unencByte = Util.hexStringToByteArray(unenc);
		byte[] tmp = Util.subArray(unencByte, 0, 16);

		Key = keyBuffer;
		try 
        {
			// idx*(idx+1) is always even, so (idx*idx*(idx+1)*(idx+1))%4 is zero and this division
			// throws; a negative idx fails earlier on the index. Either way, control reaches the
			// catch block on every run.
			if(keyBuffer[idx%4] < 27/((idx*idx*(idx+1)*(idx+1))%4)) {
				if(aux < idx) {
					idx = idx + 1;
				}
				else if(aux > Math.pow(5, 2)) {
					if(aux%2 == 1) {
						
						aux++;
					}
					else {
						Key[idx%4] = MasterReadThread1.Random();
					}
				}
			}
			keyBuffer = Key;
			if(idx < aux*idx/keyBuffer[idx%5]) {

				int uzzle = 0;
				if(aux <= 0) {
					uzzle = (int) (0 + (1 / Math.pow(aux, 4)));
				}

				aux--;
				Key[idx%4] = MasterReadThread1.Random();

				if(100-(Math.pow(3.14f, 4)/90/uzzle*100)<1) {
					idx = (int) (- (1 / Math.pow(aux*2 +1, 2)));
				}
				else{
					idx = idx + 1;
				}
			}
			installed = (ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0)).firstInstallTime;
			if(((((aux%3)*idx))+1)/keyBuffer[idx%4] == 27) {
				Key[idx%4] = MasterReadThread1.Random();
				idx++;
				
			}
			int product = aux*idx;
			if(Math3(product/idx)){
				byte tempCheck = keyBuffer[idx%4];
				if(idx < (product/(tempCheck/((idx*idx*(idx+1)*(idx+1))%4)))) {
					Key[idx%4] = (byte) (idx + 1 - aux);

				}
			}
        } catch(Exception e) {
        	// fallback seed: device IMEI followed by the install time
    		if(installed == 0) {
    			try {
					// installed is still zero here, because the try block throws before its own
					// lookup; a failed lookup leaves it zero.
					installed = (ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0)).firstInstallTime;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
    		}
    		byte[] install = Util.longToBytesArray(installed);
        	keySeed = Util.concateArray(Hardware.getIMEIarray(ctx), install);
        }
		keySeed = Util.subArray(keySeed, 0, 16);
		Key = Crypto.decryptECB(keySeed, tmp);
		// Seed, buffer and intermediate bytes are overwritten with random data; Key is left for
		// the receiver, which wipes it after copying.
		Util.randomFiller(keySeed);
		Util.randomFiller(keyBuffer);
		Util.randomFiller(tmp);
		inter.onReadThread4Completed(44, Key);
	}
	/**
	 * Sums 1/k^4 for k = l, l-1, … while k > 0, and is true when the sum is below about 1.091,
	 * which is 3.14^4/90 divided by 0.99. For example, l = 1 gives a sum of 1 and 100 - 108.04 <
	 * 1, so the result is true; l <= 0 leaves the sum 0 and the division gives infinity, also
	 * true.
	 */
	private boolean Math3(float l){

		float eng = 0;

		while (l > 0) 
		{
		    eng = (float) (eng + (1 / Math.pow(l, 4)));
		    l--;
		}

		if(100-(Math.pow(3.14f, 4)/90/eng*100)<1) {
			return true;
		}
		else {
			return false;
		}	
	}

    /**
     * Interleaves each input byte with a random byte, so {A, B} becomes {A, r1, B, r2}, and empty
     * input gives an empty array. n%2%1 is always 0, the loop ends when arraycopy runs past Input,
     * and the early return compares 0 with a non-negative value, so it never fires.
     */
    public byte[] ExpandArray(byte[] Input, byte n){
		byte[] Output = new byte[Input.length*2];

		int i = 0;
	    int k = 0;

        while (true) {

    		try { 
                byte[] arrr = new byte[1]; 
                arrr[n%2%1] = MasterReadThread1.Random();
                System.arraycopy(Input, i, Output, k, 1); 	
                k++;
                System.arraycopy(arrr, n%2%1, Output, k, 1); 	
                k++;
			} catch(Exception exp) {
				break;
			}
    		
    		i++;	    
		
    		n++;

			if ((n%2%1) > (int) Math.abs(Math.pow((MasterReadThread1.Random()+3),7))) {
				return Input;
			}
		}
        return Output;
    }
    
    /**
     * n%50 keeps the recursion shallow; n = 3 gives 1.8333 * 100, which is 183 as an int and -73
     * as a byte.
     */
    public byte harmonic2(int n)
    {
        return (byte) (harmonic(n%50) * 100);
    }

    /**
     * Partial sum 1 + 1/2 + … + 1/n, zero for n = 0; n must not be negative, since the recursion
     * then never reaches zero.
     */
    public double harmonic(int n){
     if (n == 0)
         return 0;

     return harmonic(n - 1) + (1.0 / n);
    }

    /**
     * Halves a and triples b until a <= b, then returns a|b if a exceeds harmonic2(b). Otherwise
     * the divisor is zero for the same even-product reason as in run(), and the catch returns the
     * middle Fibonacci entry: a = 4 fills {0,1,1,2,3,0} and returns 2.
     */
    public byte mystery(int a, int b)
    {
        if (a > b)
            return mystery(a / 2, b * 3);

        try{
	        if (a > harmonic2(b))
	            return (byte) (a | b);
	
	        if (a * b / (b * b * (b + 1) * (b + 1) % 4) > mystery(a / 3, b * 4))
	            return (byte) (a);
	
	        return (byte) (b);
        }
        catch(Exception exp) {
    		int[] fibArray = new int[Math.abs(a) + 2];
    		fibArray[0] = 0;
    		fibArray[1] = 1;
    		
    		for (int i = 2; i <= a; i++) {
    			fibArray[i] = fibArray[i -1] + fibArray[i -2];
    		}
    		return (byte) (fibArray[fibArray.length/2]);
        }
    }
    
    /**
     * Input needs at least 33 bytes, because byte 32 picks the variant: zero or negative selects
     * unmangleTwo, and positive selects unmangleFour.
     */
    private byte[] customUnsort(byte[] input) {
		if (input == null || input.length == 0)
			return null;
		if (input[32] <= 0) 
			return unmangleTwo(input);
		else 
			return unmangleFour(input);
	}
    
    /**
     * Output is one byte shorter than the input. k walks down from length-2, placing input[k-2] at
     * k and input[k] at k-2, and stepping 1 after an odd k and 3 after an even one (34 bytes: 32,
     * 29, 28, 25, …). Unwritten positions stay zero.
     */
    private byte[] unmangleTwo(byte[] input) {
		
		byte[] temp = new byte[input.length - 1];
		int k = input.length - 2;
		
		for (int i = input.length - 2; i >= input.length/2; i--) {
			byte temp2 = input[k];
			temp[k] = input[k - 2];
			temp[k - 2] = temp2;

			if (k%2 != 0)
				k--;
			else
				k-=3;
		}
		
		return temp;
	}

	/**
	 * Same walk as unmangleTwo but with distance 4: it steps 1 unless k is a multiple of 4, then
	 * 5.
	 */
	private byte[] unmangleFour(byte[] input) {
		
		byte[] temp = new byte[input.length - 1];
		int k = input.length - 2;

		for (int i = input.length - 2; i >= input.length/2; i--) {
			byte temp2 = input[k];
			temp[k] = input[k - 4];
			temp[k - 4] = temp2;

			if (k%4 != 0)
				k--;
			else
				k-=5;
		}
		
		return temp;
	}
}
