/*
 * One crop rectangle, kept in bitmap coordinates and drawn in view coordinates through
 * imageMatrix. The owning view calls initialize first, then hands the box touch points. computeHit
 * turns a touch into a bit mask of grabbed edges or MOVE, and applyTouchDelta turns screen deltas
 * into bitmap deltas before moving or resizing. Every change is clamped to the image bounds and
 * then recomputes displayRect, which draw uses for the shade, the corner marks and the thirds
 * grid. getScaledRect gives the final rectangle multiplied by a sample size.
 */
package com.syronor.knowction.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * HighlightView is the rectangle displayed over an image for cropping.
 */
public class HighlightView {

    enum ModifyMode {None, Move}

    /**裁剪区域（位图坐标）*/
    private RectF cropRect;


    /**
     * When false, draw shows only a thin black outline; when true, it shows the shade, corners and
     * grid.
     */
    private boolean visible;

    /**绑定的View*/
    private View view;

    /**裁剪框四角路径*/
    private Path topLeftCorner, topRightCorner, bottomLeftCorner, bottomRightCorner;

    /**网格线路径*/
    private Path gridPath;

    private final Paint shadePaint = new Paint();

    /**描边画笔*/
    private final Paint strokePaint = new Paint();

    /**笔触宽度*/
    private float strokeWidth;

    /**外边框色*/
    private int outlineColor;

    /**
     * Set to 12 dp; moveBy widens the area it redraws by this much.
     */
    private float padding;


    /**模式*/
    private ModifyMode modifyMode = ModifyMode.None;

    //region 构造器
    public HighlightView(View view) {
        this.view = view;
        outlineColor = Color.WHITE;
    }
    //endregion


    /**
     * 初始化裁剪框
     * */
    public void initialize(Matrix imageMatrix, Rect imageRect, RectF cropRect, boolean fixAspectRatio) {
        // The matrix is copied, but the crop rectangle is kept as the caller's own object, so
        // later moves and resizes change that object.
        this.imageMatrix = new Matrix(imageMatrix);
        this.cropRect = cropRect;
        // Bitmap-space limits that moveBy and resizeBy keep the crop rectangle inside.
        bounds = new RectF(imageRect);
        this.fixAspectRatio = fixAspectRatio;


        topLeftCorner = new Path();
        topRightCorner = new Path();
        bottomLeftCorner = new Path();
        bottomRightCorner = new Path();

        gridPath = new Path();


        // Taken from the starting crop rectangle and used only to raise the minimum height when
        // fixAspectRatio is set.
        aspectRatio = cropRect.width() / cropRect.height();
        displayRect = computeDisplayRect();

        shadePaint.setColor(Color.parseColor("#33000000"));
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setAntiAlias(true);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);

        strokeWidth = dpToPx(1);
        padding = dpToPx(12);
        modifyMode = ModifyMode.None;
    }

    /**dp转px*/
    private float dpToPx(float dp) {
        // For example, 12 dp at a density of 3 gives 36 pixels.
        return (view.getResources().getDisplayMetrics().density * dp);
    }

    Matrix imageMatrix;

    /**
     * The crop rectangle mapped to view pixels and rounded; recomputed after every change to
     * cropRect or imageMatrix.
     */
    RectF displayRect;

    private float aspectRatio;

    private RectF bounds;

    private boolean fixAspectRatio;


    /**绘制
     */
    void draw(Canvas canvas) {

        //保存一个画布 restore()相对
        canvas.save();
        Path path = new Path();


        // Reset here because drawCorners and drawGrid leave other widths on the shared stroke
        // paint.
        strokePaint.setStrokeWidth(strokeWidth);

        if (!isVisible()) {
            strokePaint.setColor(Color.BLACK);
            canvas.drawRect(displayRect, strokePaint);
        } else {
            Rect viewDrawingRect = new Rect();
            view.getDrawingRect(viewDrawingRect);

            path.addRect(new RectF(displayRect), Path.Direction.CW);

            strokePaint.setColor(outlineColor);

            drawShade(canvas);
            drawCorners(canvas);
            drawGrid(canvas);
        }
        canvas.restore();
    }

    /**
     * 绘制四角
     */
    private void drawCorners(Canvas canvas) {
        // Corners use a 4 dp stroke with 16 dp arms, forming an L at each corner of displayRect.
        strokePaint.setStrokeWidth(dpToPx(4));
        float lineLength = dpToPx(16);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        topLeftCorner.reset();
        topLeftCorner.moveTo(displayRect.left, displayRect.top + lineLength);
        topLeftCorner.lineTo(displayRect.left, displayRect.top);
        topLeftCorner.lineTo(displayRect.left + lineLength, displayRect.top);
        canvas.drawPath(topLeftCorner, strokePaint);

        topRightCorner.reset();
        topRightCorner.moveTo(displayRect.right - lineLength, displayRect.top);
        topRightCorner.lineTo(displayRect.right, displayRect.top);
        topRightCorner.lineTo(displayRect.right, displayRect.top + lineLength);
        canvas.drawPath(topRightCorner, strokePaint);

        bottomLeftCorner.reset();
        bottomLeftCorner.moveTo(displayRect.left, displayRect.bottom - lineLength);
        bottomLeftCorner.lineTo(displayRect.left, displayRect.bottom);
        bottomLeftCorner.lineTo(displayRect.left + lineLength, displayRect.bottom);
        canvas.drawPath(bottomLeftCorner, strokePaint);

        bottomRightCorner.reset();
        bottomRightCorner.moveTo(displayRect.right - lineLength, displayRect.bottom);
        bottomRightCorner.lineTo(displayRect.right, displayRect.bottom);
        bottomRightCorner.lineTo(displayRect.right, displayRect.bottom - lineLength);
        canvas.drawPath(bottomRightCorner, strokePaint);
    }

    /**
     * 绘制网格
     */
    private void drawGrid(Canvas canvas) {
        // Lines go at one and two thirds; for a box 300 pixels wide at left 0, the vertical lines
        // fall at x 100 and 200.
        float widthCell = (displayRect.right - displayRect.left) / 3;
        float heightCell = (displayRect.bottom - displayRect.top) / 3;


        strokePaint.setStrokeWidth(dpToPx(1));
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        // The first line is added without a reset, so this relies on the reset at the end of the
        // previous call leaving the path empty.
        gridPath.moveTo(displayRect.left + widthCell, displayRect.top);
        gridPath.lineTo(displayRect.left + widthCell, displayRect.bottom);
        canvas.drawPath(gridPath, strokePaint);

        gridPath.reset();
        gridPath.moveTo(displayRect.left + (2 * widthCell), displayRect.top);
        gridPath.lineTo(displayRect.left + (2 * widthCell), displayRect.bottom);
        canvas.drawPath(gridPath, strokePaint);

        gridPath.reset();
        gridPath.moveTo(displayRect.left, displayRect.top + heightCell);
        gridPath.lineTo(displayRect.right, displayRect.top + heightCell);
        canvas.drawPath(gridPath, strokePaint);


        gridPath.reset();
        gridPath.moveTo(displayRect.left, displayRect.top + (2 * heightCell));
        gridPath.lineTo(displayRect.right, displayRect.top + (2 * heightCell));
        canvas.drawPath(gridPath, strokePaint);

        // Leaves the path empty for the next call, which starts drawing without resetting.
        gridPath.reset();
    }

    /**
     * Draws the shade around the crop box, leaving the box clear.
     */
    private void drawShade(Canvas canvas) {
        // top
        canvas.drawRect(0, 0, canvas.getWidth(), displayRect.top, shadePaint);
        // bottom
        canvas.drawRect(0, displayRect.bottom, canvas.getWidth(),
                canvas.getHeight(), shadePaint);
        // left
        canvas.drawRect(0, displayRect.top, displayRect.left, displayRect.bottom,
                shadePaint);
        // right
        canvas.drawRect(displayRect.right, displayRect.top, canvas.getWidth(),
                displayRect.bottom, shadePaint);
    }

    void setModifyMode(ModifyMode mode) {
        // Redraws only when the mode really changes.
        if (mode != modifyMode) {
            modifyMode = mode;
            view.invalidate();
        }
    }
    /**
     * Returns a bit mask of the edges within 20 dp of the point, MOVE for a point inside the box
     * but near no edge, or GROW_NONE for a miss.
     */
    int computeHit(float x, float y) {
        boolean verticalCheck;
        boolean horizCheck;
        RectF r = computeDisplayRect();
        // Edges are tested against a band 20 dp wide on each side, so a thin line is easy to grab.
        final float hysteresis = dpToPx(20);
        int retval = GROW_NONE;
        // The point must also lie in the box's span, widened by the band, so a point far off one
        // end of an edge does not grab it.
        verticalCheck = (y >= r.top - hysteresis) && (y < r.bottom + hysteresis);
        horizCheck = (x >= r.left - hysteresis) && (x < r.right + hysteresis);
        if (Math.abs(r.left - x) < hysteresis && verticalCheck) {
            // GROW_NONE's bit stays in every edge result; for example, the top edge alone gives 1
            // | 8 = 9, which never equals GROW_NONE or MOVE.
            retval = GROW_NONE | GROW_LEFT_EDGE;
        }
        if (Math.abs(r.right - x) < hysteresis && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(r.top - y) < hysteresis && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if (Math.abs(r.bottom - y) < hysteresis && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        // Interior hits are tested only when no edge matched, so edges take priority near the
        // border.
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }


    void applyTouchDelta(int edge, float dx, float dy) {
        RectF displayRect = computeDisplayRect();
        if (edge == MOVE) {
            // Screen pixels are scaled to bitmap units; with a crop 400 wide shown 200 pixels
            // wide, a 10 pixel drag moves the crop by 20.
            float cropdx = dx * (cropRect.width() / displayRect.width());
            float cropdy = dy * (cropRect.height() / displayRect.height());

            moveBy(cropdx, cropdy);
        } else {
            // An axis with no grabbed edge does not move.
            dy = (edge & (GROW_TOP_EDGE | GROW_BOTTOM_EDGE)) == 0 ? 0 : dy;
            dx = (edge & (GROW_LEFT_EDGE | GROW_RIGHT_EDGE)) == 0 ? 0 : dx;

            // The sign is +1 when the left or top edge is grabbed and -1 otherwise, which resizeBy
            // undoes by subtracting for the right and bottom edges. Dragging the right edge 10
            // pixels right at a 1:1 scale gives -10, and right - (-10) grows the box by 10.
            float xDelta = dx * (cropRect.width() / displayRect.width())
                    * ((edge & HighlightView.GROW_LEFT_EDGE) != 0 ? 1 : -1);
            float yDelta = dy * (cropRect.height() / displayRect.height())
                    * ((edge & HighlightView.GROW_TOP_EDGE) != 0 ? 1 : -1);
            resizeBy(edge, xDelta, yDelta);
        }
    }


    /**
     * Shifts the crop by a bitmap-space delta, then pushes it back inside bounds without changing
     * its size.
     */
    private void moveBy(float dx, float dy) {
        RectF invalRect = new RectF(displayRect);

        cropRect.offset(dx, dy);

        // Put the cropping rectangle inside bounding rectangle
        cropRect.offset(Math.max(0, bounds.left - cropRect.left), Math.max(0, bounds
                .top
                - cropRect.top));

        cropRect.offset(Math.min(0, bounds.right - cropRect.right), Math.min(0,
                bounds.bottom - cropRect.bottom));

        displayRect = computeDisplayRect();
        invalRect.union(displayRect);
        // The redraw area is the old and new boxes together, grown by padding so the corner
        // strokes that stick out past the box are also repainted.
        invalRect.inset(-(int) padding, -(int) padding);
        view.invalidate(new Rect((int) invalRect.left, (int) invalRect.top,
                (int) invalRect.right, (int) invalRect.bottom));
    }

    /**
     * Works on a copy and writes it back only after the minimum size and bounds limits are
     * applied.
     */
    private void resizeBy(int edge, float dx, float dy) {
        RectF r = new RectF(cropRect);
        if ((edge & GROW_LEFT_EDGE) != 0) {
            r.set(r.left + dx, r.top, r.right, r.bottom);
        }
        if ((edge & GROW_RIGHT_EDGE) != 0) {
            r.set(r.left, r.top, r.right - dx, r.bottom);
        }
        if ((edge & GROW_TOP_EDGE) != 0) {
            r.set(r.left, r.top + dy, r.right, r.bottom);
        }
        if ((edge & GROW_BOTTOM_EDGE) != 0) {
            r.set(r.left, r.top, r.right, r.bottom - dy);
        }
        // A box narrower than MIN_CROP_EDGE is widened evenly about its centre; a width of 80 is
        // inset by -10 on each side to reach 100.
        if (r.width() < MIN_CROP_EDGE) {
            r.inset(-(MIN_CROP_EDGE - r.width()) / 2f, 0);
        }
        // With fixAspectRatio set, the minimum height is 100 divided by the starting aspect ratio,
        // so a 2:1 box may shrink to a height of 50.
        float minHeight = fixAspectRatio ? MIN_CROP_EDGE / aspectRatio : MIN_CROP_EDGE;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2f);
        }

        // Don't let the cropping rectangle go outside the bounding rectangle
        if (r.left < bounds.left) {
            // Only one side per axis is clamped, and it is clamped by moving that edge to the
            // bound, which shrinks the box rather than shifting it.
            r.set(bounds.left, r.top, r.right, r.bottom);
        } else if (r.right > bounds.right) {
            r.set(r.left, r.top, bounds.right, r.bottom);
        }
        if (r.top < bounds.top) {
            r.set(r.left, bounds.top, r.right, r.bottom);
        } else if (r.bottom > bounds.bottom) {
            r.set(r.left, r.top, r.right, bounds.bottom);
        }

        cropRect.set(r);
        displayRect = computeDisplayRect();
        view.invalidate();
    }

    /**
     * Multiplies each side by sampleSize and truncates it to whole pixels; crop left 10.7 at
     * sample size 2 gives 21.
     */
    public Rect getScaledRect(float sampleSize){
        return new Rect((int) (cropRect.left * sampleSize),
                (int) (cropRect.top * sampleSize),
                (int) (cropRect.right * sampleSize),
                (int) (cropRect.bottom * sampleSize));
    }

    /**计算展示区*/
    private RectF computeDisplayRect() {

        RectF r = new RectF(cropRect.left, cropRect.top,cropRect.right,cropRect.bottom);

        // Maps bitmap coordinates into view pixels; rounding keeps the drawn lines on whole
        // pixels.
        imageMatrix.mapRect(r);
        return new RectF(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }
    void updateDisplayRect() {
        displayRect = computeDisplayRect();
    }


    /**
     * 1 rather than 0, so every other flag is tested with bit masks while GROW_NONE is only
     * compared for equality.
     */
    public static final int GROW_NONE = 1;

    public static final int GROW_LEFT_EDGE = (1 << 1);

    public static final int GROW_RIGHT_EDGE = (1 << 2);

    public static final int GROW_TOP_EDGE = (1 << 3);

    public static final int GROW_BOTTOM_EDGE = (1 << 4);

    /**
     * Equal to 1 << 5, so it never shares a bit with the edge flags.
     */
    public static final int MOVE = 32;

    /**
     * Measured in bitmap units, the same space as cropRect.
     */
    public static final int MIN_CROP_EDGE = 100;

    boolean isVisible() {
        return visible;
    }


    public void setVisible(boolean visible) {
        this.visible=visible;
    }
}
