package com.evrivo.developmentkit;

import android.content.Context;

/**
 * The phone's 16-byte random of one BLE exchange: the same bytes from create() until flush().
 */
final class RndP {
    private static byte[] rndP;

    static void create(Context ctx) {
        rndP = Util.randomByte(16);
    }

    static byte[] get() {
        return rndP;
    }

    static void flush() {
        Util.randomFiller(rndP);
        rndP = null;
    }
}
