/*
 * Stores and reads the camera flash mode string under a single key in a private preferences file.
 * getFlashMode returns FLASH_MODE_AUTO when nothing was stored yet.
 */
package com.syronor.knowction;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.support.annotation.NonNull;

public class FlashModePrefs {
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences("com.desmond.squarecamera", Context.MODE_PRIVATE);
    }

    public static void setFlashMode(@NonNull Context context, @NonNull String flashMode) {
        SharedPreferences sharedPreferences = prefs(context);
        // If preferences are unavailable, the value is silently not saved.
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("squarecamera__flash_mode", flashMode);
            // apply updates memory at once and writes to disk later, with no result.
            editor.apply();
        }
    }

    public static String getFlashMode(@NonNull Context context) {
        SharedPreferences sharedPreferences = prefs(context);
        return sharedPreferences != null
                ? sharedPreferences.getString("squarecamera__flash_mode", Camera.Parameters.FLASH_MODE_AUTO)
                : Camera.Parameters.FLASH_MODE_AUTO;
    }
}
