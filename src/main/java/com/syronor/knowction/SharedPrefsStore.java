/*
 * Stores values in a private SharedPreferences file and picks the typed editor call from each
 * value's runtime type.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

class SharedPrefsStore implements KeyValueStore {

    SharedPrefsStore(Context context, String preferencesName){
        prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    @Override
    public <T> T get(String name, T defaultValue) {
        // getAll lets a value of any stored type be read without knowing which setter wrote it;
        // the cast is unchecked, so a type mismatch surfaces in the caller.
        Map<String, ?> map = prefs.getAll();
        T value = (T) map.get(name);
        return value != null ? value : defaultValue;
    }

    @Override
    public <T> void put(String name, T value) {
        final SharedPreferences.Editor editor = prefs.edit();
        // A value of any other type, or null, matches no branch, so nothing is written, though
        // apply still runs; apply updates memory at once and writes to disk in the background.
        if (value instanceof Integer) {
            editor.putInt(name, (Integer) value);
        }

        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        }

        if (value instanceof Float) {
            editor.putFloat(name, (Float) value);
        }

        if (value instanceof Long) {
            editor.putLong(name, (Long) value);
        }
        if (value instanceof Set) {
            editor.putStringSet(name, (Set) value);
        }
        if (value instanceof String) {
            editor.putString(name, (String) value);
        }

        editor.apply();
    }

    private SharedPreferences prefs;
}
