/*
 * Routes events from a FrameController session to two listener hubs. OnBleCommSubject hears every
 * connect, start, opcode, packet, end and disconnect. OnVcardWriteSubject is told only about
 * sessions whose op is 33, 64 or 65. The methods are static and keep no state; the controller
 * supplies op, statusCode and the current Vcard.
 */
package com.evrivo.developmentkit;

import android.content.Context;

final class CallUI {

    static void onConnect(Context context) {
        OnBleCommSubject.onBleCommConnect(context);
    }

    static void onStart(FrameController controller, Context context) {
        if (controller.op == 33 || controller.op == 64 || controller.op == 65) {
            OnVcardWriteSubject.onVcardWriteStart(context);
        }

        OnBleCommSubject.onBleCommStart(context, controller.op);
    }

    static void onOpCodeRead(Context context, byte opCode, byte param) {
        OnBleCommSubject.onBleCommOpCode(context, opCode, param);
    }

    /**
     * For op 33, packet types -125 and -123 carry a 14-byte field decoded as ASCII, followed by a
     * 2-byte or 1-byte field shown as hex. Other packets in that op go to the write listener raw,
     * and in every other op all packets go to the BLE listener.
     */
    static void onPacketRecieve(FrameController controller, byte packetType, byte[] data, Context context) {
        if (controller.op != 33) {
            OnBleCommSubject.onBleCommDataIn(context, packetType, data);
        } else if (packetType == -125) {
            OnVcardWriteSubject.onVcardWriteConfRec(context, UtilASCII.hexToASCII(Util.subArray(data, 0, 14)), Util.byteArrayToHexString(Util.subArray(data, 14, 2), false));
        } else if (packetType == -123) {
            OnVcardWriteSubject.onVcardWriteNameRec(context, UtilASCII.hexToASCII(Util.subArray(data, 0, 14)), Util.byteArrayToHexString(Util.subArray(data, 14, 1), false));
        } else {
            OnVcardWriteSubject.onVcardWriteData(context, data);
        }

    }

    static void onPacketSent(Context context, FrameController controller, byte packetType, byte[] data) {
        OnBleCommSubject.onBleCommDataOut(context, controller, packetType, data);
    }

    static void onEnd(FrameController controller, Context context) {
        if (controller.op == 33 || controller.op == 64 || controller.op == 65) {
            OnVcardWriteSubject.onVcardWriteEnd(context, controller.getThisVcard(), controller.statusCode);
        }

        OnBleCommSubject.onBleCommEnd(context, controller.statusCode);
    }

    /**
     * Reports the write as finished with status 0, without going through a controller.
     */
    static void onAuthenticationWithNfc(Vcard vcard, Context context) {
        OnVcardWriteSubject.onVcardWriteEnd(context, vcard, 0);
    }

    static void onDisconnect(Context context, boolean status) {
        OnVcardWriteSubject.onVcardWriteDisconnected(context);
        OnBleCommSubject.onBleCommDisconnected(context, status);
    }
}
