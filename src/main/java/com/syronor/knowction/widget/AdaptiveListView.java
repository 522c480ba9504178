/*
 * A ListView that measures at its full content height, because the parent's height limit is
 * replaced with a very large AT_MOST spec.
 */
package com.syronor.knowction.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可适应界面布局的listview
 * <p>
 * <p>
 * 期望布局行为:
 * 根据内容扩展高度
 * <p>
 * <p>
 * 实现说明:
 * 以 AT_MOST 模式和极大的高度值测量,使列表按内容展开全部高度
 */

public class AdaptiveListView extends ListView {

    public AdaptiveListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdaptiveListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Shifted right by two so the value still fits the size bits of a MeasureSpec; the full
        // Integer.MAX_VALUE would spill into the mode bits.
        int stackHeightSize = Integer.MAX_VALUE >> 2;
        int stackHeightSpec = MeasureSpec.makeMeasureSpec(stackHeightSize, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, stackHeightSpec);
    }
}
