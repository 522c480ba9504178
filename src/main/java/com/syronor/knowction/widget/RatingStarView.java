/*
 * Shows five star images in a row for a rating from 0 to 10, where each point is half a star. The
 * constructor builds the stars once and precomputes eleven x thresholds. When the view is
 * clickable, each touch event maps its x through positionToRate to a rate, and setRate then
 * redraws the stars and notifies the listener. When it is not clickable, touches are handled by
 * LinearLayout as usual.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syronor.knowction.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stars indicating rating. This view supports half-star ratings.
 *
 * 对于一个 RatingStarView，如果 clickable 属性为 true，则可通过以下接口接收 rate 改变事件：
 * 1. setOnRateChangeListener
 * 2. rateListener.onRateChanged
 */
public class RatingStarView extends LinearLayout {

    private Drawable fullStar;
    private Drawable halfStar;
    private Drawable emptyStar;
    private boolean clickable;
    private OnRateChangeListener rateListener;
    private List<ImageView> starViews;

    private int paddingStart;

    /**
     * Ascending x thresholds, measured from the left padding, that positionToRate scans; a touch
     * before threshold i gives rate i.
     */
    private float[] itemBounds = new float[11];

    /**
     * star 之间设置的 padding 会影响触摸事件横坐标的确定
     */
    public RatingStarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StarRatingView);
        // starFull must be set, because its intrinsic width sizes the thresholds below.
        fullStar = ta.getDrawable(R.styleable.StarRatingView_starFull);
        emptyStar = ta.getDrawable(R.styleable.StarRatingView_starEmpty);
        halfStar = ta.getDrawable(R.styleable.StarRatingView_starHalf);
        clickable = ta.getBoolean(R.styleable.StarRatingView_starClickable, false);

        // The integer division happens before the float conversion, so a 61-pixel star gives 30.
        float w_star_half = fullStar.getIntrinsicWidth()/2;
        float w_star_full = fullStar.getIntrinsicWidth();
        float w_margin = ta.getDimension(R.styleable.StarRatingView_starMargin, w_star_full/3);

        // 第 [i] 个星星 (i>0) 的左右水平边界为：
        // left = i*w_star_full + i*w_margin
        // right = left + w_star_half/2
        // 最后一个边界为：
        // itemBounds[10] = itemBounds[9] + w_star_half/2

        paddingStart = getPaddingLeft();

        starViews = new ArrayList<>();
        for(int i=0; i<5; i++)
        {
            ImageView view = new ImageView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if(i!=0 && i!=4)
            {
                // Inner stars take half the gap on each side, so neighbouring stars end up a full
                // gap apart; the int cast is applied before halving.
                lp.setMargins((int)w_margin/2, 0, (int)w_margin/2, 0);

                // With 60-pixel stars and a 20-pixel gap, the bounds run 0, 30, 80, 95, 160, 175,
                // 240, 255, 320, 335, 350.
                itemBounds[i*2] = i*w_star_full + i*w_margin;
                itemBounds[i*2 + 1] = itemBounds[i*2] + w_star_half/2;
            }
            if(i==0)
            {
                lp.setMargins(0, 0, (int)w_margin/2, 0);

                itemBounds[0] = 0;
                itemBounds[1] = w_star_half;
            }
            if(i==4)
            {
                lp.setMargins((int)w_margin/2, 0, 0, 0);

                itemBounds[i*2] = i*w_star_full + i*w_margin;
                itemBounds[i*2 + 1] = itemBounds[i*2] + w_star_half/2;
                itemBounds[10] = itemBounds[9] + w_star_half/2;
            }
            view.setLayoutParams(lp);
            view.setImageDrawable(emptyStar);
            starViews.add(view);
            addView(starViews.get(i));
        }
        setOrientation(HORIZONTAL);

        ta.recycle();
    }

    /**
     * set the rating, [0-10]
     */
    public void setRate(int rate)
    {
        // remove all views firstly
        removeAllViews();

        // Example: rate 7 gives three full stars, a half star at index 3 and one empty star, while
        // any rate of 10 or more fills all five.
        int fullStars = rate/2;
        boolean hasHalf = (rate%2 != 0);
        for(int i=0; i<starViews.size(); i++)
        {
            if(i < fullStars)
                starViews.get(i).setImageDrawable(fullStar);
            else
                starViews.get(i).setImageDrawable(emptyStar);

            if(hasHalf && i==fullStars)
            {
                starViews.get(i).setImageDrawable(halfStar);
            }
            addView(starViews.get(i));
        }

        // Programmatic calls notify the listener as well as touches, but only when the view is
        // clickable.
        if(clickable && rateListener!=null)
            rateListener.onRateChanged(rate);
    }

    public void setOnRateChangeListener(OnRateChangeListener listener)
    {
        this.rateListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!clickable)
            return super.onTouchEvent(event);

        // Every event, including moves, recomputes the rate, and returning true keeps the event
        // stream coming, so dragging updates the stars.
        float x = event.getX();
        int rate = positionToRate(x);
        setRate(rate);

        return true;
    }

    /**
     * @param x 触屏事件的横坐标
     */
    private int positionToRate(float x)
    {
        // paddingStart was read in the constructor, so later padding changes are not applied here.
        x -= paddingStart;
        for(int i=0; i<itemBounds.length; i++)
        {
            if(itemBounds[i] <= x)
                continue;

            // With the example bounds, x 100 stops at 160 (index 4, two full stars) and x 20 stops
            // at 30 (a half star), while any x past 350 falls through to 10.
            return i;
        }
        return 10;
    }

    /**
     * 监听评分变化事件
     */
    public interface OnRateChangeListener
    {
        void onRateChanged(int newRate);
    }
}
