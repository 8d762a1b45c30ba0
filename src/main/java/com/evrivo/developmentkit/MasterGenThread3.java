package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Derives the third master-key part and stores it in the file that MasterReadThread3 reads, then
 * reports code 33. ArcBlue starts it once the first part is stored.
 */
final class MasterGenThread3 implements Runnable {

    protected static Context ctx;
    protected static OnMasterKeyGen inter;

    @Override
    public void run() {
        MasterGenThread2.storeKeyPart(ctx, LibParam.conMasterThread3Key());

        OnMasterKeyGen it = inter;
        if (it != null)
            it.onGenThreadCompleted(33);
    }
}
