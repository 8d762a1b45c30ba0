package com.evrivo.developmentkit;

/**
 * OnRevokeSubject delivers both events on the main looper of the context it is given.
 */
public interface OnRevoke {
    /**
     * this event is called when a partial revocation is performed (only part of the vcards are revoked)
     */
    void onPartRevokeEnded();

    /**
     * this event is called when a complete revocation is performed (all vcards are revoked)
     */
    void onCompleteRevokeEnded();
}
