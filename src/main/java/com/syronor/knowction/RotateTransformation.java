/*
 * Glide bitmap transformation that rotates each loaded image by a fixed angle, with the angle also
 * forming its cache key.
 */
package com.syronor.knowction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Turns a picture clockwise by the given degrees.
 */
public class RotateTransformation extends BitmapTransformation {

    private final float degrees;

    public RotateTransformation(Context context, float degrees) {
        super(context);
        this.degrees = degrees;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Makes a filtered copy of the full bitmap; at 90 degrees a 400x300 source comes back as
        // 300x400.
        return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
    }

    /**
     * With degrees 90 the id is "RotateTransformation90.0".
     */
    @Override
    public String getId() {
        // Each angle is cached on its own.
        return "RotateTransformation" + degrees;
    }
}
