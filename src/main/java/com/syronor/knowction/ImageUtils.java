/*
 * Reads an image file's EXIF orientation and turns bitmaps, so a caller can get the degrees for a
 * path and pass them to rotateBitmap.
 */
package com.syronor.knowction;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageUtils {

    public static boolean isExifRotated(String path) {
        return getExifRotationDegrees(path) != 0;
    }

    /**
     * The clockwise turn the file's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getExifRotationDegrees(String path) {
        try {
            // A missing tag counts as normal, and any orientation other than the three turns, such
            // as a mirrored one, gives 0.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.logException(e);
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new, filtered bitmap, e.g. a 400x300 bitmap turned 90 degrees becomes 300x400.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
