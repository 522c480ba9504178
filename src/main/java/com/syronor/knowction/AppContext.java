/*
 * Holds the application Context and a main-thread Handler for global access. init must run before
 * getInstance or getContext; it replaces the instance, keeps the application context in a soft
 * reference and turns on ActivityStackManager lifecycle tracking.
 */
package com.syronor.knowction;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;

public class AppContext {
    private static AppContext instance;
    private static SoftReference<Context> contextRef;
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void init(Application application) {
        instance = new AppContext();
        contextRef = new SoftReference<>(application.getApplicationContext());
        ActivityStackManager.getInstance().registerLifecycle(application);
    }


    public static AppContext getInstance() {
        // Returns null until init has run.
        return instance;
    }

    public Context getContext() {
        // Can return null once the SoftReference has been cleared.
        return contextRef.get();
    }

    public Handler getHandler() {
        return mainHandler;
    }

}
