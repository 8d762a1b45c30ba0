package com.evrivo.developmentkit;

/**
 * One status covers initialization and generation together, in a single callback.
 */
public interface OnMasterKeyGen {

    public void onGenThreadCompleted(int STATUS);//Pass the status of the MasterKey Initialization and Generation
}
