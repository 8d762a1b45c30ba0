package com.evrivo.developmentkit;

/**
 * New means the device was found free, update means found busy. The subject pauses 1 ms on the
 * main thread between listeners. onStatusUpdate carries an int code, not text.
 */
public interface OnScanAction {

    /**
     * notification called when a new ArcBlue device is found to be free
     *
     * @param device an {@link ArcBlueDevice} representing the new device found
     */
    void onNewDeviceFound(ArcBlueDevice device);

    /**
     * notification called when a new ArcBlue device is found to be busy
     *
     * @param device an {@link ArcBlueDevice} representing the new device found
     */
    void onUpdateDeviceFound(ArcBlueDevice device);

    /**
     * notification called when an ArcBlue device is connected
     *
     * @param device an {@link ArcBlueDevice} representing the current connected device
     */
    void onDeviceConnect(ArcBlueDevice device);

    /**
     * notification called when a new status is updated
     *
     * @param message an int representing the new STATUS message
     */
    void onStatusUpdate(int message);

    /**
     * notification called when an ArcBlue device is disconnected
     *
     * @param device an {@link ArcBlueDevice} representing the current connected device
     */
    void onDeviceDisconnect(ArcBlueDevice device);

    /**
     * notification called when an opCode sequence is completed
     *
     * @param device an {@link ArcBlueDevice} representing the current connected device
     * @param status a byte representing the STATUS of the operation
     */
    void onOPcodeRead(ArcBlueDevice device, byte status);
}
