package com.evrivo.developmentkit;

import java.util.List;

/**
 * Listener of the reader authentications (BLE, tap-tap and NFC).
 */
public interface OnAuthenticationEvent {
    void onAuthenticationEventDetected(List<Vcard> vCardList, int mode);

    void onAuthenticationCompleted(String name, int rssi, int statusCode);
}
