package com.syronor.knowction;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Helpers that CommonUtils2 does not have: app state, string split and saving bitmaps.
 */
public class CommonUtils {

    public static boolean isAppInBackground(Context context) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static String[] split(String text, char separator) {
        return TextUtils.split(text, String.valueOf(separator));
    }

    public static boolean isSamsungI9500Device() {
        return "GT-I9500".equals(Build.MODEL);
    }

    /**
     * Saves the avatar as a JPEG in the app's files folder; returns its path, or null on failure.
     */
    public static String saveAvatar(Bitmap bitmap, String fileName) {
        return saveBitmapToDir(AppContext.getInstance().getContext().getFilesDir().getAbsolutePath(), fileName + ".jpg", bitmap);
    }

    /**
     * Saves the bitmap as a JPEG named name in dir; returns its path, or null on failure.
     */
    public static String saveBitmapToDir(String dir, String name, Bitmap bitmap) {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        }
    }
}
