/*
 * A thin horizontal bar drawn along the bottom of a TextView that can also count its progress up
 * or down over a set time. start resets progress to 0 (COUNT) or 100 (COUNT_BACK). It then posts a
 * runnable that steps the value by one every timeMillis / 100 ms, notifying the listener and
 * redrawing on each step until the value leaves the 0–100 range. onDraw draws a full-width
 * background line and, only while running, a progress line covering progress percent of the width.
 * The in-circle color is resolved from a color state list and refreshed whenever the drawable
 * state changes.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syronor.knowction.Logger;
import com.syronor.knowction.R;

/**
 * 进度条(countdown+ positive count)
 */

public class MyProgressBar extends TextView {

    /**
     * COUNT counts up from 0 and COUNT_BACK counts down from 100; resetProgress uses the type to
     * pick the starting value.
     */
    public enum ProgressType {
        COUNT, COUNT_BACK
    }

    /**
     * Called on the UI thread with each new in-range value while the timer runs.
     */
    public interface CountdownProgressListener {
        void onProgress(int progress);
    }

    /**
     * 外框
     */
    private int outLineColor = Color.BLACK;
    private int outLineWidth = 2;
    private ColorStateList inCircleColors = ColorStateList.valueOf(Color.TRANSPARENT);
    private int inCircleColor;
    /**
     * 进度颜色
     */
    private int progressColor = Color.BLUE;
    /**
     * 进度线宽
     */
    private int progressLineWidth = 8;
    private Paint progressPaint = new Paint();
    private Paint bgPaint = new Paint();
    private RectF rectF = new RectF();
    /**
     * 进度
     */
    private int progress = 100;
    private ProgressType progressType = ProgressType.COUNT_BACK;
    /**
     * Duration of one full run in ms; the default 60000 gives one step every 600 ms.
     */
    private long timeMillis = 60000;
    /**
     * Filled by getDrawingRect on every draw and reused from one draw to the next.
     */
    final Rect drawingRect = new Rect();
    private int counter = 0;
    /**
     * True from start until stop; onDraw shows the progress line only while it is set. The
     * runnable reaching the end of the range does not clear it.
     */
    private boolean running = false;
    private CountdownProgressListener countdownListener;

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(8.0f);
        // The progress color starts from the title_bar_bg_blue resource, not from the
        // progressColor field; setProgressColor later sets both.
        progressPaint.setColor(getResources().getColor(R.color.title_bar_bg_blue));

        bgPaint.setStrokeWidth(4.0f);
        bgPaint.setAntiAlias(true);
        // bgColor is declared further down, but Java runs field initializers in textual order
        // before the constructor body, so it already holds Color.GRAY here.
        bgPaint.setColor(bgColor);


        // Only the inCircleColor attribute is read. When it is absent, the state list is plain
        // transparent, and the color for the current drawable state is resolved once here.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MyProgressBar);
        if (ta.hasValue(R.styleable.MyProgressBar_inCircleColor)) {
            inCircleColors = ta.getColorStateList(R.styleable.MyProgressBar_inCircleColor);
        } else {
            inCircleColors = ColorStateList.valueOf(Color.TRANSPARENT);
        }
        inCircleColor = inCircleColors.getColorForState(getDrawableState(), Color.TRANSPARENT);
        ta.recycle();
    }

    /**
     * 设置外框颜色
     *
     * @param outLineColor 色值
     */
    public void setOutLineColor(@ColorInt int outLineColor) {
        this.outLineColor = outLineColor;
        invalidate();
    }

    /**
     * 外框线宽
     *
     * @param outLineWidth 线宽
     */
    public void setOutLineWidth(@ColorInt int outLineWidth) {
        this.outLineWidth = outLineWidth;
        invalidate();
    }

    /**
     * 内圈颜色
     *
     * @param inCircleColor 色值
     */
    public void setInCircleColor(@ColorInt int inCircleColor) {
        // Replaces the state list with a single color; inCircleColor itself is resolved again only
        // at the next drawable-state change.
        this.inCircleColors = ColorStateList.valueOf(inCircleColor);
        invalidate();
    }

    private void refreshColorFromState() {
        int newColor = inCircleColors.getColorForState(getDrawableState(), Color.TRANSPARENT);
        // Redraws only when the state picks a different color from the list.
        if (inCircleColor != newColor) {
            inCircleColor = newColor;
            invalidate();
        }
    }

    private int bgColor = Color.GRAY;

    /**
     * 设置bg
     */
    public void setBgPaintColor(@ColorInt int color) {
        bgColor = color;
        if (null != bgPaint) {
            bgPaint.setColor(bgColor);
        }
        invalidate();
    }

    /**
     * 进度颜色
     *
     * @param progressColor 色值
     */
    public void setProgressColor(@ColorInt int progressColor) {
        this.progressColor = progressColor;
        progressPaint.setColor(progressColor);
        invalidate();
    }

    /**
     * 设置进度线宽
     *
     * @param progressLineWidth 线宽
     */
    public void setProgressLineWidth(int progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        progressPaint.setStrokeWidth(progressLineWidth);
        invalidate();
    }

    /**
     * 设置进度
     *
     * @param progress 进度
     */
    public void setProgress(int progress) {
        // Values outside 0–100 are clamped, e.g. 150 becomes 100 and -5 becomes 0.
        this.progress = clampProgress(progress);
        invalidate();
    }

    private int clampProgress(int progress) {
        if (progress > 100) {
            progress = 100;
        } else if (progress < 0) {
            progress = 0;
        }
        return progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * 设置总毫秒数
     *
     * @param timeMillis 毫秒
     */
    public void setTimeMillis(long timeMillis) {
        // Takes effect from the next step, because each step schedules the following one using the
        // current value.
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * 设置进度类型,并重置进度状态
     *
     * @param progressType progress type
     */
    public void setProgressType(ProgressType progressType) {
        this.progressType = progressType;
        // Changing the type moves the value to its start point but does not stop a running timer,
        // which keeps stepping from there in the new direction.
        resetProgress();
        invalidate();
    }

    private void resetProgress() {
        switch (progressType) {
            case COUNT:
                progress = 0;
                break;
            case COUNT_BACK:
                progress = 100;
                break;
            default:
                break;
        }
    }

    public ProgressType getProgressType() {
        return progressType;
    }

    public void setCountdownProgressListener(CountdownProgressListener listener) {
        this.countdownListener = listener;
    }

    /**
     * 开始刷新进度,
     * 其中进度的步长在刷新间隔时间为总毫秒数的 1/100
     */
    public void start() {
        // Calling stop first removes any pending step, so two chains never run at once. When
        // called on the UI thread, the posted first step runs only after this method returns, by
        // which time running is already true.
        stop();
        resetProgress();
        post(progressRunnable);
        running = true;
    }

    public void stop() {
        running = false;
        removeCallbacks(progressRunnable);
        invalidate();
    }

    private Runnable progressRunnable = new Runnable() {

        /**
         * 每次执行按进度类型递增或递减一步,越界时停止刷新
         */
        @Override
        public void run() {
            removeCallbacks(this);
            // With timeMillis at 60000 and COUNT_BACK, the listener sees 99 after 600 ms and 0
            // after 60 s; the step after that produces -1.
            switch (progressType) {
                case COUNT:
                    progress++;
                    break;
                case COUNT_BACK:
                    progress--;
                    break;
            }

            // One step per hundredth of timeMillis, so a full run from 100 down to 0 takes timeMillis.
            // The step past the end is clamped back, nothing more is posted, and the listener is not
            // told about it.
            if (progress < 0 || progress > 100) {
                progress = clampProgress(progress);
            } else {
                if (null != countdownListener) {
                    countdownListener.onProgress(progress);
                }
                invalidate();
                // The delay uses integer division, e.g. a timeMillis of 150 gives a 1 ms delay,
                // and anything under 100 gives 0.
                postDelayed(progressRunnable, timeMillis / 100);
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Both lines sit on the bottom edge of the drawing rect, and the background line spans its
        // full width. super.onDraw is not called, so the TextView text is not drawn.
        getDrawingRect(drawingRect);
        Logger.debug("knowction", "progress=" + progress);
        // 线性绘制
        canvas.drawLine(drawingRect.left, drawingRect.bottom, drawingRect.right, drawingRect.bottom, bgPaint);
        if (running) {
            canvas.save();
            // The end x is width times progress over 100 in integer math, e.g. width 300 at
            // progress 37 ends at x 111.
            canvas.drawLine(drawingRect.left, drawingRect.bottom, drawingRect.width() * progress / 100, drawingRect.bottom, progressPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }


    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Each change of press, focus or enabled state resolves the in-circle color again against
        // the new state.
        refreshColorFromState();
    }
}
