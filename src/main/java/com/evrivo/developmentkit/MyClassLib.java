/*
 * Detects a debugger, root, altered permission levels or an emulator on a background thread, and
 * shuts the app down once one is confirmed. The public entry starts at most one check at a time,
 * guarded by a static flag. The private check tests in that order, stops at the first hit, and
 * re-tests debugger and permission results RETRIES more times before acting. Debugger results are
 * 16-byte arrays rather than booleans: they count as positive when the last byte equals
 * getArithmeticMean of the first fifteen. A confirmed code goes to the intrusion listeners; -1
 * means nothing was confirmed.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

final class MyClassLib {
	
    /**
     * Number of extra checks before a detection is confirmed.
     */
    private static final int RETRIES = 5;
    /**
     * Distinguished name of the Android debug signing certificate.
     */ 
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
	/**
	 * Set before a check thread starts and cleared when it ends; volatile, so callers see a clear
	 * made on the check thread.
	 */
	private static volatile boolean tamperDetecting = false;

	static byte[] isDebuggerConnected(Context ctx){
		
		final boolean isDebugging = Debug.isDebuggerConnected();
		// The isDebuggable array is already positive when the package is debug-signed.
		byte[] res = isDebuggable(ctx);
		
		if (isDebugging){ 
			// Marks the array positive when a debugger is attached.
			res[res.length - 1] = Util.getArithmeticMean(Util.subArray(res, 0 , res.length - 1));
		}
		// Writes zero as the last byte after either branch; the caller then compares this byte
		// with the mean of the first fifteen.
		res[res.length - 1] = (byte)0x00;

		return res;
	}
	
	private static boolean isDeviceRooted() {
		return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
	}
 
	/**
	 * Find out if the installed package was signed with debug certificate 
	 * 
	 * @return random bytes whose last byte equals the mean of the others
	 *         only if it's a debug package
	 */
	private static byte[] isDebuggable(Context ctx) {
		final byte[] res = new byte[16];
		
		byte b = 0x00;
		// Draws again while the last byte equals the mean of the others, so the array starts out
		// negative: a mean of 12 with a last byte of 12 is redrawn.
		do{
			Util.randomFiller(res);
			b = Util.getArithmeticMean(Util.subArray(res, 0 , res.length - 1));
		} while (b == res[res.length - 1]);
		
		PackageManager pm 	= ctx.getPackageManager();
		PackageInfo packageInfo = null;
		
		try {
			packageInfo = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_SIGNATURES);

			Signature[] signatures = packageInfo.signatures;

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < signatures.length; i++) {
				// Get the certificate
				Signature signature = signatures[i];
				
				// Each signature examined replaces one leading byte with a random one.
				if (i < res.length) res[i] = Util.randomByte();
				
				// Decode the certificate
				ByteArrayInputStream certStream = new ByteArrayInputStream(
						signature.toByteArray());
				X509Certificate x509Cert = (X509Certificate) cf
						.generateCertificate(certStream);

				// Pull out the Distinguished name for the certificate
				X500Principal dn = x509Cert.getSubjectX500Principal();

				// See whether the certificate is from a debug build
				if (dn.equals(DEBUG_DN)) {
					
					// A certificate with the debug subject makes the array positive and ends the
					// scan.
					res[res.length - 1] = Util.getArithmeticMean(Util.subArray(res, 0 , res.length - 1));
					return res;
				}
			}
		} catch (PackageManager.NameNotFoundException namenotfound) {
			// Ignore because we're only using this to detect an ADT build
		} catch (CertificateException certerror) {
			// An unparsable certificate, like a missing package, leaves the array negative.
			certerror.printStackTrace();
		}
		
		return res;
	}
 
	private static boolean checkRootMethod1() {

		String buildTags = android.os.Build.TAGS;
		return 	buildTags != null
				&& buildTags.contains("test-keys");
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
			if (new File(path).exists())
				return true;
		}
			
		return false;
	}

	private static boolean checkRootMethod3() {
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec(new String[] {"/system/xbin/which","su"});
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            
            if(line != null)
            	return true;
            else
            	return false;
        } catch (Throwable t) {
            return false;
        } finally {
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
	
	/**
	 * False only when a permission this package defines has a protection level different from the
	 * one the system reports for that name; no defined permissions, or any exception, gives true.
	 */
	private static boolean definedPermissionsSecurityOk(Context context) {
		PackageManager packageManager = context.getPackageManager();

		PackageInfo pinfo = null;
		try {
			pinfo = packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);

			PermissionInfo[] list = pinfo.permissions;
			if (list != null) {
				for (PermissionInfo permission : pinfo.permissions) {
					if (permission.protectionLevel != packageManager
							.getPermissionInfo(permission.name, 0).protectionLevel) {
						return false;
					}
				}
			}

		} catch (Exception e) {
		}

		return true;
	}
	
	static void tamperAndIntrusionDetection(final Context ctx, ArcBlue arcBlue) {
		
		// Only one check runs at a time. The flag is cleared once the check ends, after a
		// detection is reported or when nothing is found.
		if(tamperDetecting == true) return;
		if(ctx == null || arcBlue == null) return;
		
		// Set before the thread starts, so a second call returns early until this check ends.
		tamperDetecting = true;
		Thread t = new Thread(new Runnable() { 
			@Override
			public void run() {
				
				// Runs the checks on the new thread; on confirmation, the process is killed inside
				// that call.
				int occured = tamperAndIntrusionDetection(ctx);
				if(occured != -1){ 
					try {
						OnIntrusionDetectedSubject.onTamperOrIntrusionDetected(ctx, occured);
					} catch (Exception e) { // in case one of the listeners fails
					} finally { 	
						// Cleared in finally, so a throwing listener cannot leave detection
						// blocked.
						tamperDetecting = false;
					}
				}
				else tamperDetecting = false;
			}
		});
		t.start();
	}

	private static int tamperAndIntrusionDetection(Context ctx) {

		int res;
		
		byte[] resx = isDebuggerConnected(ctx);
		// One positive result alone does not trigger action; it must hold for every retry below.
		if (Util.getArithmeticMean(Util.subArray(resx, 0 , resx.length - 1)) == resx[resx.length - 1]){
		
			boolean secOk = true;			
			for (int i = 0; i < RETRIES; i++) { // further tests
				// A single negative result among the RETRIES further tests cancels the detection.
				byte[] resx2 = isDebuggerConnected(ctx);
				
				if (Util.getArithmeticMean(Util.subArray(resx2, 0 , resx2.length - 1)) != resx2[resx2.length - 1]) {
					secOk = false;
					break;
				}
			}
			
			if(secOk){
				res = ArcBlueStatusCode.DEBUGGER_DETECTED;
				// The master key is distorted only on this branch, before the service stops and
				// the process is killed.
				ArcBlue.distortMasterKey(ctx);
				TaptapService.stopSelfService();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else {
				res = -1;
			}
			
			return res;
		}
		
		else if (isDeviceRooted()) {
			// Root is acted on at once, without re-testing.
			res = ArcBlueStatusCode.ROOT_DETECTED;
			TaptapService.stopSelfService();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		else if (!definedPermissionsSecurityOk(ctx)) {
			boolean secOk = true;
			for (int i = 0; i < RETRIES; i++) {			
				// A single passing re-test is enough to return -1.
				if (definedPermissionsSecurityOk(ctx)) {
					secOk = false;
					break;
				}
			}
			
			if(secOk){
				res = ArcBlueStatusCode.PERMISSIONS_SECURITY_BREACH;
				TaptapService.stopSelfService();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			else {
				res = -1;
			}
		}
		else if (isEmulator()) {
			res = ArcBlueStatusCode.EMULATOR_DETECTED;
			TaptapService.stopSelfService();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			
			res = -1;
		}

		return res;
	}
	
	/**
	 * Check whether executed in an emulator
	 * @return <code>true</code> if it is executed in an emulator
	 */
	private static boolean isEmulator() {
		
		// A missing ro.hardware value or a reflection failure lands in the catch block and counts
		// as no emulator; any single match below counts as one.
		try {
			String hardware = getSystemProperty("ro.hardware");
			if (hardware.contains("goldfish")
					|| getSystemProperty("ro.product.model").equals("sdk")
					|| Build.FINGERPRINT.startsWith("unknown")
					|| Build.MODEL.contains("google_sdk")
					|| Build.MODEL.contains("Emulator")
					|| Build.MODEL.contains("Android SDK built for x86")
					|| Build.MANUFACTURER.contains("Genymotion")
					|| (Build.BRAND.startsWith("generic") && Build.DEVICE
							.startsWith("generic"))
					|| "google_sdk".equals(Build.PRODUCT)) {
				return true;
			}
		} catch (Exception e) {
			// treated as not an emulator
		}
		return false;
	}
	
	private static String getSystemProperty(String name) throws Exception {
        // SystemProperties is reached by reflection; for its static get method, invoke ignores the
        // receiver argument.
        Class<?> systemPropertyClazz = Class.forName("android.os.SystemProperties");
        return (String) systemPropertyClazz.getMethod("get", new Class[] {
                String.class
        }).invoke(systemPropertyClazz, name);
    }
	
}
