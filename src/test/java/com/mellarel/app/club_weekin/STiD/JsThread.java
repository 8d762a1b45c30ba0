package com.mellarel.app.club_weekin.STiD;

import android.os.Handler;
import android.os.Looper;

import com.evrivo.developmentkit.Host;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Plays React Native's native-modules thread: it builds the package's module on a thread with no
 * Looper yet (the module prepares one), then runs the @ReactMethod calls that JS makes.
 */
public final class JsThread {
    private STiDBridge module;
    private Handler handler;

    public JsThread(ReactApplicationContext reactContext) throws InterruptedException {
        CountDownLatch built = new CountDownLatch(1);
        new Thread(() -> {
            module = (STiDBridge) new STiDPackage().createNativeModules(reactContext).get(0);
            handler = new Handler(Looper.myLooper());
            built.countDown();
            Looper.loop();
        }, "mqt_native_modules").start();
        built.await();
    }

    /** Calls the module as JS does and waits until the call returns. */
    public void call(Consumer<STiDBridge> method) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        handler.post(() -> {
            method.accept(module);
            done.set(true);
        });
        Host.waitFor("the module call", done::get);
    }

    public void quit() {
        handler.getLooper().quit();
    }
}
