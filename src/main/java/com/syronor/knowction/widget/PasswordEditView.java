/*
 * Draws a PIN-style field: vertical lines split it into segmentCount equal cells, and one filled
 * dot is drawn for each entered character in place of the text. onTextChanged stores the current
 * length and invalidates, so onDraw repaints the dots. setOnFinishInput adds a separate watcher
 * that reports the full text once it holds six characters.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.syronor.knowction.R;

public class PasswordEditView extends AppCompatEditText{

    private Paint paint;
    private int circleColor;
    private int segmentCount;
    private RectF rect;
    private int textLength;

    public PasswordEditView(Context context, AttributeSet attr)
    {
        this(context, attr, 0);
    }

    public PasswordEditView(Context context, AttributeSet attr, int defStyleAttr)
    {
        super(context, attr, defStyleAttr);
        // The array is recycled right after the two reads below, so nothing may read from it
        // later.
        TypedArray a = context.getTheme().obtainStyledAttributes(  attr, R.styleable.EditView, defStyleAttr, 0);

        circleColor = a.getColor(R.styleable.EditView_editCircleColor, Color.BLACK);
        segmentCount = a.getInt(R.styleable.EditView_editSegmentCount, 6);
        a.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        rect.set(0, 0, width, height);

        // Example: width 600 and segmentCount 6 give cells 100 wide, separators at x 100 to 500,
        // and dot centres at 50, 150 and so on.
        float segment = rect.width()/segmentCount;
        paint.setStrokeWidth(1);

        for(int i=1; i<segmentCount; i++)
        {
            canvas.drawLine(rect.left+segment*i, 0, rect.left+segment*i, rect.height(), paint);
        }

        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the font's ascent-to-descent box vertically in the view, so the dots use the
        // same y that a centred line of text would.
        float baseline = (rect.bottom+rect.top-metrics.bottom-metrics.top)/2;

        for(int i=0; i<textLength; i++)
        {
            // Dot i is centred half a cell plus i cells from the left, with radius 8.
            canvas.drawCircle(rect.left+segment/2+segment*i, baseline, 8, paint);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Storing the length and then invalidating is what makes onDraw show the new dot count.
        textLength = text.toString().length();
        invalidate();
    }

    public void setOnFinishInput(final OnFinishInputListener listener)
    {
        // Each call adds another watcher, so listeners passed in earlier calls keep firing too.
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check is a fixed 6, independent of segmentCount, and the listener
                // fires on every change that leaves exactly six characters.
                if(s==null || s.length()!=6 || listener==null)
                    return;
                listener.onPasswordComplete(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public interface OnFinishInputListener
    {
        void onPasswordComplete(String pwd);
    }
}
