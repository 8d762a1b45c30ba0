package com.evrivo.developmentkit;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds wake locks to keep the CPU running and to turn the screen on
 */
final class Wake {
    private static PowerManager.WakeLock wakeCPU;

    /**
     * Acquire a partial {@link PowerManager.WakeLock} if none is held
     */
    static void acquireCPU(Context context) {
        if (!Hardware.checkCPUlockPermission(context)) return;
        
        // An existing held lock is reused, so repeated calls do not stack locks.
        if (wakeCPU == null || !wakeCPU.isHeld()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeCPU = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.ixtarex:wakeCPU");
            wakeCPU.acquire();
        }
    }

    /**
     * @return true if the {@link PowerManager.WakeLock} was released, or false otherwise 
     */
    static boolean releaseCPU(Context context) {
        if (!Hardware.checkCPUlockPermission(context)) return false;
        
        try {
            wakeCPU.release();
            if (!wakeCPU.isHeld()) return true;
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    static void acquireCpuAndWakeupScreen(Context context){
        if (!Hardware.checkCPUlockPermission(context)) return;
        
        PowerManager myPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock myWakeLock = myPowerManager.newWakeLock(
         PowerManager.ON_AFTER_RELEASE|
         PowerManager.FULL_WAKE_LOCK|
         PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.ixtarex:wakeLock");
        
        // The lock is not kept in a field, so only the 10 second timeout releases it.
        myWakeLock.acquire(10000);
    }

}
