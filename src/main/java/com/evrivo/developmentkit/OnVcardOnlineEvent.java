package com.evrivo.developmentkit;

/**
 * Listener of the online vCard operations: download, UUID lookup and revoke.
 */
public interface OnVcardOnlineEvent {
    void onVcardDownloadStart();

    void onVcardDownloadEnd(int statusCode);

    void onUUIDReceived(int httpStatus, String uuid, String serverName);

    void onVcardsRevoked();
}
