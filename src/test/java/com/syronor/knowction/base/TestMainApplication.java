package com.syronor.knowction.base;

import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.ApiClient;
import com.syronor.knowction.Device;
import com.syronor.knowction.Preferences;
import com.syronor.knowction.TestServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * MainApplication as the tests run it (Robolectric picks it by its name). Robolectric makes a new
 * application for every test in one JVM, while the app's singletons outlive it: each test starts
 * them as a new process would (activity stack, cached preference stores, crash handler chain,
 * the camera's picture, what WeChat and the speaker were handed).
 */
public class TestMainApplication extends MainApplication {

    private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        try {
            ActivityStackManager manager = ActivityStackManager.getInstance();
            field(ActivityStackManager.class, "lifecycleRegistrar").set(manager, null);
            ((List<?>) field(ActivityStackManager.class, "activityStack").get(manager)).clear();
            ((Map<?, ?>) field(Preferences.class, "instances").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER);
        Device.Lens.picture = null;
        Device.Wechat.sent.clear();
        Device.Speaker.played.clear();
        TestServer.get();   // before the app can build its ApiClient, even in a test that never asks for the server
        super.onCreate();
    }

    /**
     * Robolectric ends each test here and then drops what the main looper holds. The app's network
     * calls end with it, as with its process: a reply still on its way would otherwise reach the next
     * test's app (a session that test expired sends it through a re-login that fails and opens a
     * second login screen over the sign-in).
     */
    @Override
    public void onTerminate() {
        try {
            Object client = field(ApiClient.class, "instance").get(null);
            if (client != null) {
                Dispatcher calls = ((OkHttpClient) ((Retrofit) field(ApiClient.class, "retrofit").get(client)).callFactory()).dispatcher();
                calls.cancelAll();
                while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) {
                    Thread.sleep(5);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.onTerminate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
