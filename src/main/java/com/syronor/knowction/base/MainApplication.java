/*
 * Sets up the whole process. Push handlers are registered when the class loads, and MultiDex is
 * installed in attachBaseContext. onCreate then stores the static instance and initialises the
 * database, app context, crash handler, push and share SDKs and, when enabled, Stetho.
 */
package com.syronor.knowction.base;

import android.support.multidex.MultiDex;
import com.mob.MobSDK;
import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.syronor.knowction.AppContext;
import com.syronor.knowction.AppInfo;
import com.syronor.knowction.CrashHandler;
import com.syronor.knowction.PushRegistrar;
import com.syronor.knowction.Reflections;

import java.lang.reflect.Method;

import org.litepal.LitePal;

/**
 * 기본 Application
 */
public class MainApplication extends Application {

    static {
        PushRegistrar.registerHandlers();
    }

    /**
     * Null until onCreate runs; getInstance returns it afterwards.
     */
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);

        // AppContext must be initialised before the Stetho block, which reads its context.
        AppContext.init(this);

        CrashHandler.init(this);

        JPushInterface.init(this);
        JPushInterface.setDebugMode(true);

        MobSDK.init(this);

        if (AppInfo.isStethoEnabled()) {
            try {
                // Stetho is found by reflection, so there is no compile-time dependency on it; any
                // exception from the lookup or the call is ignored and startup continues.
                Class<?> stethoClass = Class.forName("com.facebook.stetho.Stetho");
                Method initializeWithDefaultsMethod = Reflections.getStaticMethod(stethoClass, "initializeWithDefaults", Context.class);
                if (initializeWithDefaultsMethod != null) {
                    Reflections.invokeMethod(initializeWithDefaultsMethod, null, AppContext.getInstance().getContext());
                }
            } catch (Exception e) {
            }
        }
    }

    public static MainApplication getInstance() {
        return instance;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so MultiDex is installed before any other
        // initialisation.
        MultiDex.install(this);
    }

}
