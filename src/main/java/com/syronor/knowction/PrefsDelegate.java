/*
 * Passes every get and put straight to a SharedPrefsStore opened under the same preferences name,
 * so Preferences never touches SharedPreferences directly.
 */
package com.syronor.knowction;

import android.content.Context;

class PrefsDelegate implements KeyValueStore {

    PrefsDelegate(Context context, String preferencesName, boolean multiProcess){
        this.store = new SharedPrefsStore(context, preferencesName);
    }

    @Override
    public <T> T get(String name, T defaultValue) {

        return store.get(name, defaultValue);

    }

    @Override
    public <T> void put(String name, T value) {
        store.put(name, value);
    }

    private KeyValueStore store;
}
