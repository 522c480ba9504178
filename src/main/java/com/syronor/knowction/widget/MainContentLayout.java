package com.syronor.knowction.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.syronor.knowction.MotionEventHelper;

/**
 * 主布局视图
 */

public class MainContentLayout extends RelativeLayout {

    private DragLayout dragLayout;

    public MainContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragLayout(DragLayout dragLayout) {
        this.dragLayout = dragLayout;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // dragLayout must be set before the first touch. While it is not closed, every touch is
        // taken from the children.
        boolean intercepted = true;
        if (dragLayout.getStatus() == DragLayout.Status.Close) {
            intercepted = super.onInterceptTouchEvent(ev);
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = true;
        if (dragLayout.getStatus() == DragLayout.Status.Close) {
            consumed = super.onTouchEvent(event);
        } else if (MotionEventHelper.getActionMasked(event) == MotionEvent.ACTION_UP) {
            dragLayout.close();
        }
        return consumed;
    }
}
