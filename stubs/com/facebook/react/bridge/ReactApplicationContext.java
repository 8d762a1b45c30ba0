// Stand-in for React Native's ReactApplicationContext (a host program): an Android context whose
// JS side is played by a recorder of the emitted events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private Activity currentActivity;

    /**
     * What JS received, in order: the event name, a space, then the payload as JSON.
     */
    public final List<String> emittedEvents = new CopyOnWriteArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
            (eventName, data) -> emittedEvents.add(eventName + " " + data);

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean hasActiveCatalystInstance() {
        return true;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
