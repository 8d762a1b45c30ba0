/*
 * Assembles a master key from four reader threads and can cache it in a static field. getKey runs
 * the root check, starts readers 1 to 3 and waits on a latch of four. Reader 2's callback starts
 * reader 4, and reader 3's callback supplies the offsets x, y, z, p and q; each callback counts
 * the latch down. Sixteen bytes are then copied from the readers' Key arrays to positions computed
 * by MasterReadThread1 helpers, the reader keys are wiped, and the first half of Key is returned.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.x500.X500Principal;

final class MasterReconstructor implements OnMasterKeyRead {

	private static final int DEBUGGER_CHECK_RETRIES = 5;
	/**
	 * Distinguished name of the Android debug signing certificate.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal(
			"CN=Android Debug,O=Android,C=US");
	/**
	 * Shared by all instances; once set, getKey returns it without starting readers, and
	 * flushMasterKey overwrites it with random bytes.
	 */
	private static volatile byte[] _MASTER_KEY;
	private Context ctx;
	/**
	 * Receives the sixteen copied bytes; only its first 16 positions are returned.
	 */
	private byte[] Key = new byte[32];
	/**
	 * Set in onReadThread3Completed and read only after the latch releases.
	 */
	private int x;
	private int y;
	private int z;
	private int p;
	private int q;
	private MasterReadThread4 t4;
	private CountDownLatch latch;
	
	MasterReconstructor(Context ctx) {
		this.ctx = ctx;
	}
	
	static synchronized void flushMasterKey() {
		
		if(_MASTER_KEY == null)
			return;
	
		_MASTER_KEY = Util.randomFiller(_MASTER_KEY);
	}
	
	/**
	 * With true, the result becomes the static cache, so later calls return that array until it is
	 * flushed; with false, it is returned uncached.
	 */
	byte[] getKey(boolean isKeyNeededAfterSecurityInitialisation) {
		if(isKeyNeededAfterSecurityInitialisation) {
			_MASTER_KEY = getKey();
			return _MASTER_KEY;
		}
		else
			return getKey();
	}
	
	private byte[] getKey() {

		// Without a context, a new 16-byte array is returned and no reader is started.
		if (ctx == null)
			return new byte[16];
		
		if(_MASTER_KEY != null) {
			return _MASTER_KEY;
		}
		
		byte[] key2;

		// On a rooted device this reports, stops the service and kills the process, so no reader
		// starts.
		securityCheck();
		
        // Created anew for each assembly before any reader starts, since every callback counts it
        // down.
        latch= new CountDownLatch(4);

			final MasterReadThread1 t = new MasterReadThread1();
			final MasterReadThread2 t2 = new MasterReadThread2();
			final MasterReadThread3 t3 = new MasterReadThread3();

			t.ctx = this.ctx;
			t.inter = (OnMasterKeyRead)this;
			Thread r = new Thread(t); 
			r.start();
			
			t2.ctx = this.ctx;
			t2.inter = (OnMasterKeyRead)this;
			r = new Thread(t2); 
	        r.start();
	        
	        t3.ctx = this.ctx;
	        t3.inter = (OnMasterKeyRead)this;
	        r = new Thread(t3); 
            r.start();

			
			try {
				// Returns after all four callbacks, including reader 4's, which starts later from
				// reader 2's callback; the latch also makes the readers' Key writes and the t4
				// assignment visible here. If interrupted, the trace is printed and assembly
				// continues.
				latch.await();// wait till all 4 threads have completed executing
			} catch (InterruptedException e) {
				e.printStackTrace();
			}



			// Bytes come from each reader's Key field; the ThreadKey argument passed to the
			// callbacks is not used.
			Key[MasterReadThread1.get0(y)] = t.Key[MasterReadThread1.get0(z)];
        	Key[MasterReadThread1.get4(x, y, z)] = t.Key[MasterReadThread1.get1(p)+1];
        	Key[MasterReadThread1.get4(x, y, z)+MasterReadThread1.get4(p, q, z)] = t.Key[MasterReadThread1.get7(x)-3];
        	Key[(MasterReadThread1.get6(y,z)*2)] = t.Key[MasterReadThread1.get1(x)+5];

        	Key[MasterReadThread1.get6(y,z)*2+MasterReadThread1.get1(x)] = t2.Key[MasterReadThread1.get0(z)];
        	Key[MasterReadThread1.get1(x)] = t2.Key[MasterReadThread1.get1(q)+1];
        	Key[MasterReadThread1.get4(x, y, z)+MasterReadThread1.get1(p)] = t2.Key[MasterReadThread1.get7(x)-(3)];
        	Key[MasterReadThread1.get6(y,z)+3] = t2.Key[MasterReadThread1.get6(p,x)];

        	Key[MasterReadThread1.get4(x, y, z)+6] = t3.Key[MasterReadThread1.get0(z)];
            Key[(MasterReadThread1.get7(q)*2)] = t3.Key[(MasterReadThread1.get1(q)+1)];
            Key[(MasterReadThread1.get1(q)+MasterReadThread1.get1(p))] = t3.Key[(MasterReadThread1.get4(x, p, q))];
            Key[(MasterReadThread1.get6(y,z))] = t3.Key[(MasterReadThread1.get1(x)+5)];
            
            Key[(MasterReadThread1.get7(p))] = t4.Key[MasterReadThread1.get0(z)];
            Key[(MasterReadThread1.get6(y,z)+6-MasterReadThread1.get1(x))] = t4.Key[(MasterReadThread1.get1(p)+MasterReadThread1.get1(q))];
            Key[MasterReadThread1.get7(p)+7+MasterReadThread1.get1(p)] = t4.Key[MasterReadThread1.get1(x)+3];
			Key[MasterReadThread1.get6(y,z)/2] = t4.Key[MasterReadThread1.get7(p)-1];


			// Reader keys are overwritten as soon as their bytes are copied.
			Util.randomFiller(t.Key);
    		Util.randomFiller(t2.Key);
    		Util.randomFiller(t3.Key);
    		Util.randomFiller(t4.Key);

    		key2 = Util.subArray(Key, 0, (Key.length/2));
    		
		return key2;
	}

	/**
	 * Key is null afterwards, so this instance must not assemble a key again.
	 */
	void flush() {
		Util.randomFiller(Key);
		Key = null;
	}
	
	@Override
	public void onReadThread1Completed(int Requester, byte[] ThreadKey) {
    	latch.countDown();
		
	}

	@Override
	public void onReadThread2Completed(int Requester, byte[] ThreadKey) {
        	// Reader 4 starts only once reader 2 has finished, and the t4 field is set before this
        	// callback counts down.
        	t4 = new MasterReadThread4();
        	t4.ctx = ctx;
        	t4.inter = (OnMasterKeyRead)this;
        	Thread t = new Thread(t4); 
            t.start();  
		latch.countDown();	
	}

	@Override
	public void onReadThread3Completed(int Requester, byte[] ThreadKey, int fx,
			int fy, int fz, int fp, int fq) {
    	// Each raw value is made non-negative and shifted up by 2 to 5; fx = -7 gives x = 9.
    	x = Math.abs(fx)+2;
    	q = Math.abs(fq)+2;
        y = Math.abs(fy)+3;
        z = Math.abs(fz)+4;
        p = Math.abs(fp)+5;
        

		latch.countDown();		
	}
	
	@Override
	public void onReadThread4Completed(int Requester, byte[] ThreadKey) {
    	latch.countDown();
		
	}
	
	private void securityCheck() {
		if (isDeviceRooted()) {
			
			OnIntrusionDetectedSubject.onTamperOrIntrusionDetected(ctx, ArcBlueStatusCode.ROOT_DETECTED);

			TaptapService.stopSelfService();
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}
	}

	private static boolean isDeviceRooted() {
		// Short-circuits, so the file and process checks run only when the earlier checks find
		// nothing.
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}
 
	private static boolean checkRootMethod1() {

		String buildTags = android.os.Build.TAGS;
		return buildTags != null && buildTags.contains("test-keys");
	}

	private static boolean checkRootMethod2() {
		ArrayList<String> pathx = new ArrayList<String>();
		pathx.add("/system/app/Superuser.apk");
		pathx.add("/sbin/su");
		pathx.add("/system/bin/su");
		pathx.add("/system/xbin/su");
		pathx.add("/data/local/xbin/su");
		pathx.add("/data/local/bin/su");
		pathx.add("/system/sd/xbin/su");
		pathx.add("/system/bin/failsafe/su");
		pathx.add("/data/local/su");

		for (String path : pathx) {
			// True as soon as any one listed su path exists.
			if (new File(path).exists())
				return true;
		}

		return false;
	}

	private static boolean checkRootMethod3() {
		Process process = null;
		BufferedReader in = null;
		try {
			process = Runtime.getRuntime().exec(
					new String[] { "/system/xbin/which", "su" });
			in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// Any output line from which su counts as rooted, and failure to run it counts as not
			// rooted. The finally block destroys the process and closes the reader either way.
			String line = in.readLine();

			if (line != null)
				return true;
			else
				return false;
		} catch (Throwable t) {
			return false;
		}  finally {
            //Clean up
            if (process != null) {
                process.destroy();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //already closing
                }
            }
        }
	}
	
}
