package com.evrivo.developmentkit;

/**
 * Listener for the frame-level steps of a BLE session, dispatched by OnBleCommSubject.
 * onBleCommAutoRestart runs on the caller's thread. totalFrames in onBleCommDataOut is -1 when the
 * payload was empty.
 */
public interface OnBleComm {

    /**
     * @param OP a byte representing the operation to be executed
     */
    void onBleCommStart(byte OP);

    /**
     * The subject passes its IS_CONNECTED argument here as autoReconnectEnable.
     */
    void onBleCommDisconnected(boolean autoReconnectEnable);

    /**
     * Called when an AUTORESTART response is received. Useful to retrieve
     * the next command of the running session to execute.
     * @param controller a {@link FrameController} representing the next command.
     */
    void onBleCommAutoRestart(FrameController controller);

    void onBleCommConnect();

    /**
     * called during DataOut() operation
     *
     * @param seq         a byte representing the current frame position
     * @param sentPayload an array of bytes representing the payload sent to the device
     * @param totalFrames an integer representing how many frames are needed to send the total payload to the device
     */
    void onBleCommDataOut(byte seq, byte[] sentPayload, int totalFrames);

    /**
     * called during DataIn()
     *
     * @param seq       a byte representing the current frame position
     * @param DataFrame an array of bytes representing the current frame's payload
     */
    void onBleCommDataIn(byte seq, byte[] DataFrame);

    /**
     * @param opCode a byte representing the operation done
     * @param status a byte representing the STATUS of the operation
     */
    void onBleCommOpCode(byte opCode, byte status);

    /**
     * called when the complete session is ended
     */
    void onBleCommEnd(int statusCode);
}
