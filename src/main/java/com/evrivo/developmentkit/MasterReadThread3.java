/*
 * Builds the same decrypted key as the thread that reads the other key file, using a file named by
 * LibParam.conMasterThread3Key. It reads, unshuffles and AES-decrypts a 33-byte record into 16
 * bytes of ciphertext, keys Crypto.decryptECB with IMEI bytes plus the cached first-install time,
 * and reports the result through OnMasterKeyRead. Loops over random bytes first set the x and y
 * values that go to the listener with the key. ctx and inter must be set before run is called.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.IOException;

import lombok.SneakyThrows;

final class MasterReadThread3 implements Runnable {

	private byte[] Ksd = new byte[16];

	byte[] Key;

	protected Context ctx;

	private byte[] B = new byte[4];

	private long installed = 0;

	protected OnMasterKeyRead inter;

	@SneakyThrows
	@Override
	public void run() {
		int n = Math.abs(MasterReadThread1.Random());
		int y, W;
		// A local here: after the file step it holds either the decrypted record or the Ksd array.
		byte[] kru;
		Math.abs(Math.abs(MasterReadThread1.Random()) * n);
		String fName = LibParam.conMasterThread3Key();
		byte start = MasterReadThread1.Random();
		// Random() yields a byte, so this first loop runs only when the added quarter of a second
		// random byte is positive.
		int x = MasterReadThread1.Random() / 4 + start;
		y = MasterReadThread1.Random();
		for (; x > start; x--) {
			if (x < 105) {
				y++;
			} else if (x > Math.pow(5, 2.0)) {
				if (x % 2 == 1) {
					x++;
				}
			} else if (x % 2 == ((start*start*(start+1)*(start+1)) % 4)) {
				// Compound += narrows to int, so the fraction is dropped; the else branch gives 0.
				y+=1.0 / Math.pow(2 * x + 1, 2.0);
			} else y=(int) (-1.0 / Math.pow(2 * x + 1, 2.0));
		}
		W = MasterReadThread1.Random() / 4;
		// If x is 0 here, the modulo throws ArithmeticException, and it propagates out of run.
		int limit = MasterReadThread1.Random() / 5 % x;
		for (; x > limit; x--) {
			for (; x > limit; x--) {
				if (x < 105) {
					y++;
				} else if (x > Math.pow(5, 2.0)) {
					if (x % 2 == 1) {
						x++;
					}
				} else if (x % 2 == ((limit*limit*(limit+1)*(limit+1)) % 4)) {
					y+=1.0 / Math.pow(2 * x + 1, 2.0);
				} else y=(int) (-1.0 / Math.pow(2 * x + 1, 2.0));
			}
			if (x < 105) {
				y++;
			} else if (x > Math.pow(5, 2.0)) {
				if (x % 2 == 1) {
					x++;
				} else for (; x > limit; x--) {
					if (x < 105) {
						y++;
					} else if (x > Math.pow(5, 2.0)) {
						if (x % 2 == 1) {
							x++;
						}
					} else if (x % 2 == ((limit*limit*(limit+1)*(limit+1)) % 4)) {
						y+=1.0 / Math.pow(2 * x + 1, 2.0);
					} else y=(int) (-1.0 / Math.pow(2 * x + 1, 2.0));
				}
			} else if (x % 2 == ((limit*limit*(limit+1)*(limit+1)) % 4)) {
				y+=1.0 / Math.pow(2 * x + 1, 2.0);
			} else y=(int) (-1.0 / Math.pow(2 * x + 1, 2.0));
		}
		FileInputStream fis = null;

		// Read the stored key part; fall back to Ksd when it can't be read
		try {
			fis = new FileInputStream(ctx.getFilesDir().getPath() + "/" + fName);
			// Room for 32 shuffled bytes and the selector byte at index 32.
			kru = new byte[33];

			fis.read(kru, 0, kru.length);
			kru = customUnsort(kru);
			kru = Util.hexStringToByteArray(ArcBlueKeyStore.decryptWithAes(kru));
			kru = Util.subArray(kru, 0, 16);
		} catch (IOException exc) {
			// Only IOException is caught; other failures leave run. The fallback reuses the
			// current Ksd array itself.
			kru = Ksd;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException exc) {
			}
		}

		Key = B;
		try {
			// The divisor is 0 for any y, since y*(y+1) is even and its square a multiple of 4.
			// Either this division or a negative index throws, so the catch always runs.
			if (Key[y % 4] < 27/(y*y*(y+1)*(y+1) % 4)){
				if (x < y) {
					y++;
				} else if (x > Math.pow(5, 2.0)) {
					if (x % 2 == 1) {
						x++;
					} else
						Key[y % 4] = MasterReadThread1.Random();
				}
			}
			B = Key;
			if (y < (x * y) / B[y % 5]) {
				int harmonic = 0;
				while (x > 0) {
					harmonic += 1 / Math.pow(x, 4.0);
					x--;
					Key[y++ % 4] = MasterReadThread1.Random();
				}

				if ((100 - Math.pow(3.14f, 4) / 90 / harmonic * 100) < 1) {
					y = (int) (-1.0 / Math.pow(2 * x + 1, 2.0));
				}
			}
			installed = ArcblueSPref.getMasterKeyTime(ctx);
			if(installed ==0) {
				PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
				installed = packInfo.firstInstallTime;
				ArcblueSPref.setMasterKeyTime(ctx, installed);
			}
			if (((x % 3) * y + 1) / B[y % 4] == 27) {
				Key[y++ % 4] = MasterReadThread1.Random();
			}

			int xy = x * y;
			if (Math3(xy / y)) {
				if (y < xy / (B[y % 4] / (y*y*(y+1)*(y+1) % 4))) {
					Key[y % 4] = (byte) (++y - x);
				}
			}
		} catch (Exception ex) {
			// installed is 0 at this point because the prefs read inside the try block is never
			// reached. The cached value is used when present, otherwise firstInstallTime is read
			// and saved.
			if(installed ==0) {
				try {
					installed = ArcblueSPref.getMasterKeyTime(ctx);
					if(installed ==0) {
						PackageInfo packInfo = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0);
						installed = packInfo.firstInstallTime;
						ArcblueSPref.setMasterKeyTime(ctx, installed);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			byte[] instTimeArr = Util.longToBytesArray(installed);
			// The IMEI bytes come first, then the bytes of installed from Util.longToBytesArray.
			Ksd = Util.concateArray(Hardware.getIMEIarray(ctx), instTimeArr);
		}
		// The 16-byte ECB key. A shorter concatenation depends on Util.subArray's handling.
		Ksd = Util.subArray(Ksd, 0, 16);
		Key = Crypto.decryptECB(Ksd, kru);

		// Clears the working arrays with random bytes; Key is left intact for the listener.
		Util.randomFiller(Ksd);
		Util.randomFiller(B);
		Util.randomFiller(kru);
		// x and y still hold the values the loops left, since the try block throws before altering
		// them.
		inter.onReadThread3Completed(33, Key, x, n, y, x + y, x - n + y);
	}

	/**
	 * For r = 2, the sum is 1 + 1/16 = 1.0625, and 100 - 108.01/1.0625*100 is about -1.66, so it
	 * returns true.
	 */
	private boolean Math3(float r) {
		float harmonic = 0;
		float e = r;
		while (e > 0) {
			harmonic += 1 / Math.pow(e, 4.0);
			e--;
		}
		return ((100 - Math.pow(3.14f, 4) / 90 / harmonic * 100) < 1);
	}

	/**
	 * Doubles the length and interleaves, so [a, b, c] becomes [a, r1, b, r2, c, r3]. The loop
	 * ends through the catch once k passes the last index of orig.
	 */
	public byte[] ExpandArray(byte[] orig, byte index) {
		byte[] res = new byte[orig.length * 2];
		int wnx = 0;
		for (int k = 0;; k++) {
			try {
				byte[] ins = new byte[1];
				ins[index % 2 % 1] = MasterReadThread1.Random();
				System.arraycopy(orig, k, res, wnx++, 1);
				System.arraycopy(ins, index % 2 % 1, res, wnx++, 1);
			} catch (Exception ex4) {
				return res;
			}

			int max = (int) Math.abs(Math.pow(MasterReadThread1.Random() + 3, 7.0));

			if ((((index++) % 2) % 1) > max){
				return orig;
			}
		}
	}

	/**
	 * The input is taken % 50 first, so harmonic recurses at most 49 levels when x_ is
	 * non-negative.
	 */
	public byte harmonic2(int x_) {
		double hx = harmonic(x_ % 50);
		return ((byte) (100 * hx));
	}

	/**
	 * H(x) = 1 + 1/2 + ... + 1/x; for example H(4) = 2.0833.
	 */
	public double harmonic(int x) {
		if (x==0) {
			return 0;
		} else {
			return harmonic(x-1)+1.0/x;
		}
	}

	/**
	 * Once c_ <= x_, a c_ above harmonic2(x_) returns c_ | x_. Otherwise the b_ divisor,
	 * x_^2(x_+1)^2 % 4, is 0, and the catch gives fibs at half the array length: c_ = 4 yields
	 * 0,1,1,2,3,0, so fibs[3] = 2.
	 */
	public byte mystery(int c_, int x_) {
		if (c_ > x_) {
			return mystery(c_ / 2, x_ * 3);
		}
		try {
			if (c_ > harmonic2(x_)) {
				return (byte) (c_ | x_);
			}
			int b_ = c_ * x_ / (x_ * x_ * (x_ + 1) * (x_ + 1) % 4);
			byte d_ = mystery(c_ / 3, x_ * 4);

			if (b_ > d_) {
				return (byte) c_;
			} else {
				return (byte) x_;
			}
		} catch (Exception ex) {
			int[] fibs = new int[Math.abs(c_) + 2];
			fibs[0] = 0;
			fibs[1] = 1;
			for (int i = 2; i <= c_; i++) {
				fibs[i] = fibs[i - 1] + fibs[i - 2];
			}

			return ((byte) fibs[fibs.length / 2]);
		}
	}

	/**
	 * src[32] is the selector: zero or negative picks the 2-apart swap, positive the 4-apart swap.
	 */
	private byte[] customUnsort(byte[] src) {
		if ((src == null) || (src.length == 0)) {
			return null;
		}

		if (src[32] <= 0) //2-element swapping, starting from the end of array
		{
			return unmangleTwo(src); //non-optimized code
		} else {
			return unmangleFour(src); //non-optimized code
		}
	}

	/**
	 * Walks down from index 31. Pairs are (31,29), (30,28), then (27,25), (26,24), and so on down
	 * to (2,0).
	 */
	private byte[] unmangleTwo(byte[] src) {
		byte[] unsorted = new byte[src.length - 1];

		for (int i = src.length - 2, j = src.length - 2; j >= src.length / 2; j--) {
			byte tmp = src[i];
			unsorted[i] = src[i - 2];
			unsorted[i - 2] = tmp;

			if ((i % 2) != 0) {
				i--;
			} else {
				i -= 3;
			}
		}

		return unsorted;
	}

	/**
	 * Result for 8 bytes: [a..h] becomes [e, f, g, h, a, b, c, d]. i steps down by 1 within a
	 * block and by 5 across blocks.
	 */
	private byte[] unmangleFour(byte[] src) {
		byte[] unsorted = new byte[src.length - 1];

		for (int i = src.length - 2, j = src.length - 2; j >= src.length / 2; j--) {
			byte tmp = src[i];
			unsorted[i] = src[i - 4];
			unsorted[i - 4] = tmp;

			if ((i % 4) != 0) {
				i--;
			} else {
				i -= 5;
			}
		}

		return unsorted;
	}
}
