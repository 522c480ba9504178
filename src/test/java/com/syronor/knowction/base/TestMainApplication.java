package com.syronor.knowction.base;

import com.syronor.knowction.ActivityStackManager;
import com.syronor.knowction.Preferences;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/**
 * MainApplication as the tests run it (Robolectric picks it by its name). Robolectric makes a new
 * application for every test in one JVM, while the app's singletons outlive it: each test starts
 * them as a new process would (activity stack, cached preference stores, crash handler chain).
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
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
