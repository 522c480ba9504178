package com.syronor.knowction;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Used to store an internal bitmap and its rotation state.  There are helpers to return
 * rotated versions of the bitmap and its dimensions as well.
 */
public class RotatedBitmap {

    public RotatedBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // % keeps the sign, so 450 becomes 90 and -90 stays -90. setRotation stores its value
        // unreduced.
        this.rotation = rotation % 360;
    }

    public void setRotation(int degrees) {
        this.rotation = degrees;
    }

    public int getRotation() {
        return this.rotation;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Finds translation and rotation for this bitmap
    public Matrix getMatrix() {
        Matrix matrix = new Matrix();
        if(bitmap != null && this.rotation != 0) {
            // Translate image to 0,0 and rotate it
            matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
            matrix.postRotate(this.rotation);
            // Translate the rotated image back into view adjusting for the new width/height
            matrix.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }
        return matrix;
    }

    // Returns whether the internal bitmap is rotating 90 or 270 degrees and therefore is sideways
    public boolean isSideways() {
        // 90 gives 1 and 270 gives 3, both sideways. 180 gives 2, not sideways. -90 gives -1,
        // which is sideways. 45 gives 0, which is treated as upright.
        return ((this.rotation / 90) % 2 != 0);
    }

    // Returns either the height or width of bitmap depending on its rotation
    public int getRotatedHeight() {
        // A null bitmap reports 0 so that getMatrix and callers need no null check.
        if(bitmap == null) {
            return 0;
        } else {
            return isSideways() ? bitmap.getWidth() : bitmap.getHeight();
        }
    }

    // Returns either the width or height of bitmap depending on its rotation
    public int getRotatedWidth() {
        if(bitmap == null) {
            return 0;
        } else {
            return isSideways() ? bitmap.getHeight() : bitmap.getWidth();
        }
    }

    private Bitmap bitmap;
    private int rotation;

}
