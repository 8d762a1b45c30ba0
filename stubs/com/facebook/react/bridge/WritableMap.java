// Stand-in for React Native's WritableMap (a host program): keeps the entries in order, prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete class backed by a JSONObject, whereas React Native's WritableMap is an interface with
 * a native implementation.
 */
public class WritableMap {
    final JSONObject json = new JSONObject();

    private void put(String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void putMap(String key, WritableMap value) {
        put(key, value == null ? null : value.json);
    }

    public void putArray(String key, WritableArray value) {
        put(key, value == null ? null : value.json);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
