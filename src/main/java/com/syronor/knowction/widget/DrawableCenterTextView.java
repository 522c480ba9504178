/*
 * A TextView that centers a left compound drawable together with its text. Before normal drawing,
 * it shifts the canvas right by half the width not taken by text, drawable padding and drawable,
 * with the text measured using the view's own paint. Without a left drawable, it draws as usual.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * 必须居中的 drawableLeft 带 padding 效果
 */
public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable[] drawables = this.getCompoundDrawables();
        if (drawables != null) {
            Drawable drawable = drawables[0];
            if (drawable != null) {

                // 计算主体宽度
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                // The icon size comes from its intrinsic height. For example, width 200, text 80,
                // icon 24 and padding 8 give a body of 112 and a shift of 44.
                int drawableWidth = drawable.getIntrinsicHeight();
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);
            }
        }
        super.onDraw(canvas);
    }

}
