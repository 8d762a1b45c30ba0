package com.evrivo.developmentkit;

/**
 * Pulse detection and the start of authentication are reported as two separate callbacks.
 */
public interface OnTapTapAction {

    /**
     * this event is called when a TapTap pulse is detected by the device. Requires that tap-tap is enabled (at least partially)
     */
    void onTapTapDetected();

    void onTapTapStartAuthentication();
}
