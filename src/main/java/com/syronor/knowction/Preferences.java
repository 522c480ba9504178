/*
 * Hands out one cached Preferences object per name, each wrapping a KeyValueStore; the typed
 * getters and setters only fix the value type and delegate.
 */
package com.syronor.knowction;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Preferences {

    /**
     * Holding the map lock makes creation happen once per name even across threads; the first call
     * builds the store from AppContext's context with multiProcess set to true.
     */
    public static Preferences get(String preferencesName) {
        synchronized (instances) {
            Preferences instance = instances.get(preferencesName);
            //如果传进来的名称对应的实例尚未创建
            if (instance == null) {
                Context context = AppContext.getInstance().getContext();
                boolean multiProcess = true;
                instance = new Preferences(context, preferencesName, multiProcess);
                instances.put(preferencesName, instance);
            }

            return instance;
        }
    }


    public Preferences(Context context, String preferencesName, boolean multiProcess) {
        this.store = new PrefsDelegate(context, preferencesName, multiProcess);
    }

    public String getString(String name, String defaultValue){
        return this.store.get(name, defaultValue);
    }

    public boolean getBoolean(String name, boolean defaultValue){
        return this.store.get(name, defaultValue);
    }

    public int getInt(String name, int defaultValue){
        return this.store.get(name, defaultValue);
    }

    /**
     * Returns the default when the key is absent; a key written with another type fails with
     * ClassCastException when the stored value is treated as a Long.
     */
    public long getLong(String name, long defaultValue){
        return this.store.get(name, defaultValue);
    }

    public void putString(String name, String value){
        this.store.put(name, value);
    }

    public void putBoolean(String name, boolean value){
        this.store.put(name, value);
    }

    /**
     * Store long value into current Preferences with unique name
     *
     * @param name the unique name key
     * @param value the long value
     */
    public void putLong(String name, long value) {
        this.store.put(name, value);
    }

    public void putInt(String name, int value) {
        this.store.put(name, value);
    }


    private KeyValueStore store;

    private final static String TAG = Preferences.class.getSimpleName();

    /**
     * LinkedHashMap keeps instances in creation order; the capacity of 10 is only an initial size.
     */
    private final static Map<String, Preferences> instances = new LinkedHashMap<>(10);
}
