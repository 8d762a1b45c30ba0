package com.evrivo.developmentkit;

/**
 * One length-type-data structure of a Bluetooth advertising payload.
 */
public class BTStructure {
    private final int type;
    private final byte[] data;

    BTStructure(int length, int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    int getType() {
        return type;
    }

    byte[] getData() {
        return data;
    }
}
