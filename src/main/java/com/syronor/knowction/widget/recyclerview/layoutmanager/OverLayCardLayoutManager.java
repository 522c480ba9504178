package com.syronor.knowction.widget.recyclerview.layoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * The card stack: the last four items, centred, the last item on top. A card n levels under the
 * top one is narrowed by a tenth per level and, down to level 2, also shortened and moved down
 * TRANS_Y_GAP px per level (SwipeCardCallback brings them up while the top card moves).
 */
public class OverLayCardLayoutManager extends RecyclerView.LayoutManager {

    public static final int TRANS_Y_GAP = 30;

    private static final int MAX_SHOW_COUNT = 4;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        // The deepest card is added first, so the last item is the top child.
        for (int position = Math.max(0, count - MAX_SHOW_COUNT); position < count; position++) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            int width = getDecoratedMeasuredWidth(card);
            int height = getDecoratedMeasuredHeight(card);
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            layoutDecoratedWithMargins(card, left, top, left + width, top + height);

            int level = count - 1 - position;
            int levelY = Math.min(level, 2);
            card.setScaleX(1 - 0.1f * level);
            card.setScaleY(1 - 0.1f * levelY);
            card.setTranslationY(TRANS_Y_GAP * levelY);
        }
    }
}
