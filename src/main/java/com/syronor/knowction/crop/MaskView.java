/*
 * A full-size overlay that dims everything except a rounded crop window, then marks the window's
 * corners with images and its centre with a dot. The window rectangle is set during measuring from
 * the measured size. Each draw paints the dim fill into an offscreen layer and clears the window
 * out of it with a CLEAR paint, then draws the corner images and the dot on top. getDrawRect hands
 * out the live rectangle.
 */
package com.syronor.knowction.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syronor.knowction.R;
import com.syronor.knowction.ScreenUtils;

public class MaskView extends View {

    private Paint maskPaint;
    private Paint centerPaint;
    private RectF cropRect;
    private int cornerRadius;
    private int maskColor;
    private Bitmap topLeftBitmap;
    private Bitmap topRightBitmap;
    private Bitmap bottomLeftBitmap;
    private Bitmap bottomRightBitmap;

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RectF getDrawRect() {
        // Returns the field itself, so callers see the value set at the latest measure.
        return cropRect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes from the specs as they are, whatever the measure mode.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measureWidth,measureHeight);
        // The window is inset 15 dp on the left, right and bottom and 48 dp from the top of the
        // measured area.
        cropRect.set(ScreenUtils.dpToPx(15),ScreenUtils.dpToPx(48),measureWidth-ScreenUtils.dpToPx(15),measureHeight-ScreenUtils.dpToPx(15));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An offscreen layer, so the clear hole erases only the mask and not what lies below it.
        canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        centerPaint.setStrokeWidth(1f);
        // The centre dot is drawn with this paint in maskColor, white here.
        centerPaint.setColor(maskColor);
        drawMask(canvas);
        // Restoring merges the layer, with its cleared hole, back onto the canvas before the
        // corner marks are drawn on top.
        canvas.restore();
        drawCornerBitmaps(canvas);
    }

    private void init(Context context) {
        cropRect = new RectF();
        maskPaint = new Paint();
        centerPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(true);    // 抗锯齿
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAntiAlias(true);

        cornerRadius = ScreenUtils.dpToPx(10);
        maskColor = Color.WHITE;

        // All four corner images are decoded once, here, and reused on every draw.
        topLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_corner_top_left);
        topRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_corner_top_right);
        bottomLeftBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_corner_bottom_left);
        bottomRightBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera_corner_bottom_right);

    }

    private void drawCornerBitmaps(Canvas canvas) {
        canvas.drawBitmap(topLeftBitmap, cropRect.left, cropRect.top, null);
        // Subtracting the image's width or height lines up each image's outer corner with the
        // matching corner of the window.
        canvas.drawBitmap(topRightBitmap, cropRect.right - topRightBitmap.getWidth(), cropRect.top, null);
        canvas.drawBitmap(bottomLeftBitmap, cropRect.left, cropRect.bottom - bottomLeftBitmap.getHeight(), null);
        canvas.drawBitmap(bottomRightBitmap, cropRect.right - bottomRightBitmap.getWidth(),
                cropRect.bottom - bottomRightBitmap.getHeight(), null);
        // A dot 12 pixels in radius at the window's centre.
        canvas.drawCircle(cropRect.left + cropRect.width() / 2, cropRect.top + cropRect.height() / 2, 12f, centerPaint);
    }

    private void drawMask(Canvas canvas) {
        maskPaint.setColor(0x7DBBBAB9);
        // The dim fill covers the whole layer first, so the clear step below has something to
        // erase.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskPaint.setColor(Color.TRANSPARENT);
        // CLEAR erases the layer's pixels under the rounded window, so the view below shows
        // through it.
        canvas.drawRoundRect(cropRect, cornerRadius, cornerRadius, maskPaint);
        // The paint mode is reset so the next draw's full fill paints normally instead of
        // clearing.
        maskPaint.setXfermode(null);
    }
}
