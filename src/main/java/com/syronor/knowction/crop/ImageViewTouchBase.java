/*
 * An ImageView in MATRIX mode whose drawn transform is baseMatrix, which fits and rotates the
 * bitmap for the view, followed by suppMatrix, which holds the user's translations. setImageState
 * installs a bitmap; before the view has a width it stores the call and onLayout replays it once
 * the size is known. Each later layout recomputes the base matrix from the new size. centerImage
 * and translateAndUpdate change only suppMatrix and then push the combined matrix to the
 * ImageView. A bitmap that gets replaced is passed to the registered recycler.
 */
package com.syronor.knowction.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.syronor.knowction.Logger;
import com.syronor.knowction.RotatedBitmap;

/**
 * 通过矩阵变换显示位图的ImageView基类。
 */

public abstract class ImageViewTouchBase extends ImageView {

    // 基础矩阵，用于将位图适配到视图。
    protected Matrix baseMatrix = new Matrix();

    // 附加矩阵，由用户变换使用。
    protected Matrix suppMatrix = new Matrix();

    // 基础矩阵与附加矩阵的组合。
    private final Matrix displayMatrix = new Matrix();

    // 读取矩阵取值的缓存。
    private final float[] matrixValues = new float[9];

    // 当前要绘制的旋转位图。
    protected final RotatedBitmap bitmapState = new RotatedBitmap(null, 0);

    /**
     * Stay -1 until the first onLayout; getMaxScale divides by them.
     */
    int viewWidth = -1;
    int viewHeight = -1;

    /**控件最大缩放 float
     * */
    float baseZoom;
    protected Handler handler = new Handler();
    /**
     * Holds at most one deferred setImageState call; a later call made before layout replaces it.
     */
    private Runnable pendingAction;

    public interface BitmapRecycler {
        void recycle(Bitmap bitmap);
    }

    private BitmapRecycler recycler;

    public void setRecycler(BitmapRecycler recycler){this.recycler=recycler;}

    //region 构造函数
    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScaleType();
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScaleType();
    }
    //endregion

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;

        // Cleared before running, so a deferred call that defers itself again is kept rather than
        // lost.
        if (pendingAction != null) {
            Runnable r = pendingAction;
            pendingAction = null;
            r.run();
        }

        // 每当布局发生变化时，此方法都会调用
        if (bitmapState.getBitmap() != null) {
            // Runs after the deferred action, so the base matrix always matches the current size.
            computeBaseMatrix(bitmapState, baseMatrix, true);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * 开始跟踪返回键，以便在onKeyUp中处理。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only the first press of Back is tracked; repeats and other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 放大状态下消费返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() && getScale() > 1.0f) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
    /**
     * 替换显示的位图，旧位图交给回收器处理。
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setBitmap(bitmap, 0);
    }

    /**替换显示的位图并记录旋转角度，
     *旧位图交给回收器处理。
     */
    private void setBitmap(final Bitmap bitmap, final int rotation) {
        // The parent is called first so getDrawable returns the new drawable, which is then
        // dithered.
        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        Bitmap old = bitmapState.getBitmap();
        bitmapState.setBitmap(bitmap);
        bitmapState.setRotation(rotation);
        // The old bitmap goes to the recycler only when it differs from the new one, so the bitmap
        // now on screen is never handed over.
        if (old != null && old != bitmap && recycler != null) {
            recycler.recycle(old);
        }
    }


    /**
     * 设置要显示的位图状态，视图尚未布局时延迟到布局后执行。
     * state:其中的位图可以为null
     * resetSupp:是否重置附加矩阵
     */
    public void setImageState(final RotatedBitmap state, final boolean resetSupp) {
        // A width of 0 means the view has not been laid out, and the base matrix needs the view
        // size.
        if (getWidth() <= 0) {
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    setImageState(state, resetSupp);
                }
            };
        } else {
            // This function can be called with a null bitmap to reset
            // ImageViewTouchBase.
            if (state.getBitmap() != null) {
                computeBaseMatrix(state, baseMatrix, true);
                setBitmap(state.getBitmap(), state.getRotation());
            } else {
                baseMatrix.reset();
                // Goes through setImageBitmap, which also sets the stored rotation to 0.
                setImageBitmap(null);
            }
            if (resetSupp) {
                suppMatrix.reset();
            }
            // suppMatrix is applied after the base matrix whether or not it was reset, so a kept
            // user offset carries over to the new image.
            setImageMatrix(getImageViewMatrix());
            // Set after the new bitmap is in place; with no bitmap getMaxScale gives 1.
            baseZoom = getMaxScale();
        }
    }
    /**
     * @param centerHorizontal：水平是否居中 true居中
     * @param centerVertical：垂直是否居中 true居中
     * */
    protected void centerImage(boolean centerHorizontal, boolean centerVertical) {
        Bitmap bitmap = bitmapState.getBitmap();
        if (bitmap == null) return;

        // Maps the bitmap's full bounds through the combined matrix to find where it lands in view
        // pixels.
        Matrix m = getImageViewMatrix();

        float deltaX = 0;
        float deltaY = 0;

        {
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            m.mapRect(rect);
            float height = rect.height();
            float width = rect.width();
            if (centerVertical) {
                int viewHeight = getHeight();
                // Smaller than the view means center it; larger means close a gap at the top or
                // bottom edge. With a view 1000 high and an image 600 high at top 100, deltaY is
                // 200 - 100 = 100, so the top lands at 200.
                if (height < viewHeight) {
                    deltaY = (viewHeight - height) / 2 - rect.top;
                } else if (rect.top > 0) {
                    deltaY = -rect.top;
                } else if (rect.bottom < viewHeight) {
                    deltaY = getHeight() - rect.bottom;
                }
            }
            if (centerHorizontal) {
                int viewWidth = getWidth();
                if (width < viewWidth) {
                    deltaX = (viewWidth - width) / 2 - rect.left;
                } else if (rect.left > 0) {
                    deltaX = -rect.left;
                } else if (rect.right < viewWidth) {
                    deltaX = viewWidth - rect.right;
                }
            }
            // In CropImageView this call also shifts every crop box, so boxes stay on the image
            // while it is centered.
            translateMatrix(deltaX, deltaY);
            setImageMatrix(getImageViewMatrix());
        }
    }

    public void initScaleType() {
        setScaleType(ImageView.ScaleType.MATRIX);
    }

    protected float getMatrixValue(Matrix matrix, int whichValue) {
        // Writes all nine values into the shared array and returns one of them.
        matrix.getValues(matrixValues);
        return matrixValues[whichValue];
    }

    protected float getMatrixScale(Matrix matrix) {
        return getMatrixValue(matrix, Matrix.MSCALE_X);
    }

    protected float getScale() {
        // Reads the user matrix only, so the fit from baseMatrix never counts toward it.
        return getMatrixScale(suppMatrix);
    }
    /**
     * @param rotatedBitmap：需要计算缩放比例的旋转位图
     * @param matrix：将要计算好的矩阵写在这个matrix中
     * @param needRecomputeRotate：是否先叠加位图对应的旋转矩阵
     *
     * 宽高分别按视图尺寸缩放，每个方向最多放大3倍。
     * */
    private void computeBaseMatrix(final RotatedBitmap rotatedBitmap, final Matrix matrix,boolean needRecomputeRotate) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float width = rotatedBitmap.getRotatedWidth();
        float height = rotatedBitmap.getRotatedHeight();

        matrix.reset();
        Logger.debug("CropImage", "viewWidth=" + viewWidth + ", viewHeight=" + viewHeight + ", bitmapWidth=" + width
                + ", bitmapHeight=" + height);
        // Width and height are scaled on their own, so the bitmap is stretched to the view's
        // shape, each axis enlarged at most 3 times. A 540 by 960 bitmap in a 1080 by 1920 view
        // gets 2.0 on both axes; a 200 by 400 bitmap there gets 3 on both.
        float widthScale = Math.min(viewWidth / width, 3.0F);
        float heightScale = Math.min(viewHeight / height, 3.0F);
        Logger.debug("CropImage", "widthScale=" + widthScale + ", heightScale=" + heightScale);
        // Rotation is applied before scaling, so the scales work on the rotated width and height
        // read above.
        if (needRecomputeRotate) matrix.postConcat(rotatedBitmap.getMatrix());
        matrix.postScale(widthScale,heightScale);
        matrix.postTranslate(0,0);
    }


    protected Matrix getImageViewMatrix() {
        // Returns the same shared instance every time, overwritten on each call; a caller that
        // keeps it must copy it.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }
    /**返回不考虑位图旋转的显示矩阵。
     */
    public Matrix getUnrotatedMatrix() {
        // Same fit as the base matrix but without the bitmap's rotation, followed by the user
        // matrix; crop boxes use this to map their rectangles.
        Matrix unrotated = new Matrix();
        computeBaseMatrix(bitmapState, unrotated, false);
        unrotated.postConcat(suppMatrix);
        return unrotated;
    }
    /**
     * Computes the maximum zoom scale to display the bitmap.
     */
    protected float getMaxScale() {
        if(bitmapState.getBitmap()==null)return 1F;
        // scale fitting the longest dimension on the view (viewWidth vs.
        // viewHeight).
        float fw = (float) bitmapState.getRotatedWidth() / (float) viewWidth;
        float fh = (float) bitmapState.getRotatedHeight() / (float) viewHeight;
        // The larger bitmap-to-view ratio times 4; a 2000 by 1000 bitmap in a 1000 by 1000 view
        // gives max(2, 1) * 4 = 8.
        return Math.max(fw, fh) * 4;
    }

    /**
     * Translate the matrix by the given x and y translation.
     */
    protected void translateMatrix(float deltaX, float deltaY) {
        // Changes only the user matrix; the drawing does not change until setImageMatrix is
        // called, as translateAndUpdate does.
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    protected void translateAndUpdate(float deltaX, float deltaY) {
        translateMatrix(deltaX, deltaY);
        setImageMatrix(getImageViewMatrix());
    }
}
