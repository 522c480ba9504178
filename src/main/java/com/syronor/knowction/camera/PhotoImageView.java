/*
 * Image view that always measures as a square, with a side equal to the smaller of the width and
 * height the normal measure produced.
 */
package com.syronor.knowction.camera;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 以正方形显示图片的ImageView
 */
public class PhotoImageView extends AppCompatImageView {

    public PhotoImageView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public PhotoImageView(Context context, AttributeSet attrs, int defStyleAttr) 
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // For example, a 300x500 measure and a 500x300 measure both end as 300x300.
        if(measuredWidth <= measuredHeight) 
            measuredHeight = measuredWidth;
        
        //重新设置ImageView的宽高以显示正方形图片
        setMeasuredDimension(measuredHeight, measuredHeight);
    }
}
