/*
 * Animates a picture between a thumbnail's place on screen and its centred, fit-to-view place,
 * while the black backdrop fades in or out. setOriginalInfo must be called before transformIn or
 * transformOut. Both run a 300 ms animator through animate, whose updates store progress and
 * redraw the view. onDraw interpolates the frame rectangle from progress and draws the picture
 * centre-cropped into it. With no animation running it paints black and leaves drawing to
 * ImageView.
 */
package com.syronor.knowction.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView that grows from the picture's place on the previous screen to the full view
 * (transformIn) and shrinks back to it (transformOut).
 */
public class SmoothImageView extends ImageView {

    public interface OnTransformListener {
        /** status 1: the enter animation ended; 2: the exit animation ended. */
        void onTransformComplete(int status);
    }

    private static final int DURATION = 300;

    /**
     * Thumbnail size and top-left corner in screen coordinates; onDraw converts them to this
     * view's coordinates on every frame.
     */
    private int originalWidth;
    private int originalHeight;
    private int originalLocationX;
    private int originalLocationY;

    /** 0 at the original place, 1 at full view; -1 when no animation runs. */
    private float progress = -1;
    private OnTransformListener transformListener;

    private final RectF from = new RectF();
    private final RectF to = new RectF();
    private final RectF current = new RectF();
    private final Matrix matrix = new Matrix();
    private final int[] location = new int[2];

    public SmoothImageView(Context context) {
        super(context);
    }

    public void setOriginalInfo(int width, int height, int locationX, int locationY) {
        originalWidth = width;
        originalHeight = height;
        originalLocationX = locationX;
        originalLocationY = locationY;
    }

    public void setOnTransformListener(OnTransformListener listener) {
        transformListener = listener;
    }

    public void transformIn() {
        animate(0, 1, 1);
    }

    public void transformOut() {
        animate(1, 0, 2);
    }

    private void animate(float start, float end, final int status) {
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the enter animation goes back to plain ImageView drawing. After the exit
                // animation progress stays at 0, so the picture stays drawn at the thumbnail's
                // place over a transparent backdrop until the listener acts.
                if (status == 1) {
                    progress = -1;
                    invalidate();
                }
                if (transformListener != null) {
                    transformListener.onTransformComplete(status);
                }
            }
        });
        // Setting progress before start means a draw before the first update already uses the
        // start value instead of -1.
        progress = start;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // A drawable with no real size (intrinsic size -1 or 0) cannot be interpolated. It is
        // drawn normally over a backdrop whose alpha still follows progress.
        if (progress < 0 || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            canvas.drawColor(progress < 0 ? Color.BLACK : Color.argb((int) (255 * progress), 0, 0, 0));
            super.onDraw(canvas);
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        getLocationOnScreen(location);
        // Subtracting the view's own screen position moves the thumbnail into view coordinates: a
        // thumbnail at (100, 400) on screen in a view at (0, 50) gives from.top = 350.
        from.set(originalLocationX - location[0], originalLocationY - location[1],
                originalLocationX - location[0] + originalWidth, originalLocationY - location[1] + originalHeight);
        // fit makes the whole picture visible. A 1000×500 picture in a 1080×1920 view gets fit =
        // min(1.08, 3.84) = 1.08, so to spans 0..1080 across and 690..1230 down.
        float fit = Math.min(getWidth() / dw, getHeight() / dh);
        to.set((getWidth() - dw * fit) / 2, (getHeight() - dh * fit) / 2, (getWidth() + dw * fit) / 2, (getHeight() + dh * fit) / 2);
        // Each edge moves linearly from from to to; at progress 0.5 every edge is halfway between
        // them.
        current.set(from.left + (to.left - from.left) * progress, from.top + (to.top - from.top) * progress,
                from.right + (to.right - from.right) * progress, from.bottom + (to.bottom - from.bottom) * progress);

        // The backdrop alpha follows progress: 0.5 gives alpha 127.
        canvas.drawColor(Color.argb((int) (255 * progress), 0, 0, 0));
        // The picture fills the moving frame, cropped at its centre, as the thumbnail showed it.
        float crop = Math.max(current.width() / dw, current.height() / dh);
        // A 200×200 frame holding a 1000×500 picture gets crop = max(0.2, 0.4) = 0.4. The picture
        // is drawn 400×200, and 100 px on each side falls outside the clip.
        matrix.setScale(crop, crop);
        matrix.postTranslate(current.centerX() - dw * crop / 2, current.centerY() - dh * crop / 2);
        // Saving and restoring keeps the clip and matrix from affecting anything drawn after the
        // picture.
        int saved = canvas.save();
        canvas.clipRect(current);
        canvas.concat(matrix);
        drawable.draw(canvas);
        canvas.restoreToCount(saved);
    }
}
