/*
 * Callback interface that delivers a server response as one string.
 */
package com.evrivo.developmentkit;

public interface OnOnlineComm {
    void onServerResponseReceived(String vcardParts);

}
