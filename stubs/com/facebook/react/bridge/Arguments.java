// Stand-in for React Native's Arguments (a host program; its served AAR builds native maps whose library is Android-only).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
