// Stand-in for React Native's WritableArray (a host program): keeps the items in order, prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONArray;

public class WritableArray {
    final JSONArray json = new JSONArray();

    public void pushMap(WritableMap map) {
        json.put(map.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
