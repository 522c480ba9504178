/*
 * Shows an image with one or more crop boxes drawn over it and lets the user drag those boxes. On
 * a touch down it asks each box, in list order, where the point falls and keeps the first box that
 * reports a hit. Each later move passes that box the pointer's change since the previous event,
 * then pans the image if the box has left the view. Whenever the image is laid out or shifted,
 * every box's matrix is kept in step with the image, so a box's bitmap-space rectangle stays over
 * the same pixels.
 */
package com.syronor.knowction.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class CropImageView extends ImageViewTouchBase {

    Context context;

    /**
     * The box grabbed on the last touch down; null when no drag is in progress.
     */
    HighlightView activeHighlight;

    public ArrayList<HighlightView> highlightViews = new ArrayList<HighlightView>();

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    public void clearHighlightViews(){
        if(highlightViews.size()>0)
            highlightViews.clear();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Boxes are given the matrix without rotation, so their bitmap-space rectangles are mapped
        // without the bitmap's rotation.
        if (bitmapState.getBitmap() != null) {
            for (HighlightView hv : highlightViews) {
                hv.imageMatrix.set(getUnrotatedMatrix());
                hv.updateDisplayRect();
                if (hv.isVisible()) {
                    centerImage(true, true);
                }
            }
        }
    }

    /**
     * 平移图像时同步平移所有裁剪框。
     */
    @Override
    protected void translateMatrix(float deltaX, float deltaY) {
        super.translateMatrix(deltaX, deltaY);
        for (HighlightView hv : highlightViews) {
            hv.imageMatrix.postTranslate(deltaX, deltaY);
            hv.updateDisplayRect();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                for (HighlightView hv: highlightViews){
                    int edge = hv.computeHit(event.getX(), event.getY());
                    // GROW_NONE is the only value meaning a miss; any edge or interior hit makes
                    // this box the active one.
                    if (edge != HighlightView.GROW_NONE) {
                        hitFlags=edge;
                        activeHighlight=hv;
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        activeHighlight
                                .setModifyMode(edge == HighlightView.MOVE
                                        ? HighlightView.ModifyMode.Move
                                        : HighlightView.ModifyMode.None);
                        // This break only leaves the for loop, so later boxes are not tested once
                        // one has matched.
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (activeHighlight != null) {
                    activeHighlight
                            .setModifyMode(HighlightView.ModifyMode.None);
                }
                activeHighlight = null;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves that start outside every box are ignored, because no box was made active
                // on the down event.
                if (activeHighlight != null) {
                    // Only the change since the last event is passed, so the box applies each step
                    // once and does not pile up the total drag.
                    activeHighlight.applyTouchDelta(hitFlags,event.getX() - lastTouchX,
                            event.getY() - lastTouchY);
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    keepInView(activeHighlight);
                }
                break;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                centerImage(true, true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // getScale reads only the user matrix, so 1 means the user has not scaled the
                // image.
                if (getScale() == 1) {
                    centerImage(true, true);
                }
                break;
            }
        }
        // Every event is consumed, so this view keeps getting the moves and the up of a gesture it
        // started.
        return true;
    }
    /**
     * Pans the image, and with it every box, so the given box's display rectangle returns inside
     * the view's edges.
     */
    private void keepInView(HighlightView current){
        RectF displayRect = current.displayRect;
        // For example, if displayRect.left is -20 and getLeft() is 0, deltaX is 20 and the image
        // shifts right by 20 pixels.
        int deltaX = Math.max(0, getLeft() - (int) displayRect.left);
        int deltaXRight = Math.min(0, getRight() - (int) displayRect.right);
        int deltaY = Math.max(0, getTop() - (int) displayRect.top);
        int deltaYBottom = Math.min(0, getBottom() - (int) displayRect.bottom);
        // The left and top corrections win; the right or bottom correction is used only when
        // nothing sticks out on the near side.
        if (deltaX == 0) deltaX = deltaXRight;
        if (deltaY == 0) deltaY = deltaYBottom;
        if (deltaX != 0 || deltaY != 0) {
            // translateAndUpdate goes through the overridden translateMatrix, so the boxes move
            // along with the image.
            translateAndUpdate(deltaX, deltaY);
        }
    }
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Boxes are drawn after the image, so they sit on top of it, in list order.
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }
    public void addHighlightView(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    /**
     * Set on touch down from computeHit and passed back to applyTouchDelta on every move of the
     * same gesture.
     */
    private int hitFlags; // Touch events flag
    private float lastTouchX, lastTouchY;
}
