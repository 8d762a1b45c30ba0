package com.evrivo.developmentkit;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Derives the second master-key part from the IMEI and the stored install time, stores it
 * AES-wrapped and reordered as 33 raw bytes in the file that MasterReadThread2 reads, then
 * reports code 22. The static ctx must be set before run.
 */
final class MasterGenThread2 implements Runnable {

    protected static Context ctx;
    protected static OnMasterKeyGen inter;

    @Override
    public void run() {
        storeKeyPart(ctx, LibParam.conMasterThread2Key());

        OnMasterKeyGen it = inter;
        if (it != null)
            it.onGenThreadCompleted(22);
    }

    /**
     * Writes a new key part, sealed the way MasterReadThread2 and MasterReadThread3 open it, to
     * fileName in getFilesDir().
     */
    static void storeKeyPart(Context ctx, String fileName) {
        long installed = ArcblueSPref.getMasterKeyTime(ctx);
        if (installed == 0) {
            try {
                installed = ctx.getPackageManager().getPackageInfo(ctx.getApplicationContext().getPackageName(), 0).firstInstallTime;
                ArcblueSPref.setMasterKeyTime(ctx, installed);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        byte[] keyBytes = Util.concateArray(Hardware.getIMEIarray(ctx), Util.longToBytesArray(installed));

        byte[] part = Util.padRandomTo16(Util.subArray(
                Crypto.encryptHASH(Util.byteArrayToHexString(keyBytes, false), Util.randomByte(10)), 2, 8));
        keyBytes = Util.subArray(keyBytes, 0, 16);
        byte[] sorted = MasterGenThread4.customSort(Util.hexStringToByteArray(
                ArcBlueKeyStore.encryptWithAes(Crypto.encryptECB(keyBytes, part))));

        try (FileOutputStream fos = new FileOutputStream(ctx.getFilesDir().getPath() + "/" + fileName)) {
            fos.write(sorted);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Util.randomFiller(keyBytes);
        Util.randomFiller(part);
        Util.randomFiller(sorted);
    }
}
