/*
 * Drives the swipeable card stack of IssueSquareAdapter through ItemTouchHelper: cards cannot be
 * dragged or reordered, but can be swiped in any of four directions. While the top card sits
 * within 50 dp of the list's horizontal center, the swipe thresholds are raised to
 * Float.MAX_VALUE, so a release there never completes a swipe. onChildDraw scales and lifts the
 * cards beneath as the top card moves, tilts the top card, and records a direction flag from the
 * card's position. onSwiped then passes that flag to handleSwipe.
 */
package com.syronor.knowction.module.home.adapter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.syronor.knowction.widget.recyclerview.layoutmanager.OverLayCardLayoutManager;

public class SwipeCardCallback extends ItemTouchHelper.SimpleCallback {
  private RecyclerView recyclerView;
  private IssueSquareAdapter adapter;
  /**
   * Pixel tolerance for counting a card as centered, converted from 50 dp; at density 3.0 it is
   * 150 px.
   */
  private int swipeThreshold;

  /**
   * Set during onChildDraw and read by onSwiped, so it holds the value from the last frame drawn
   * before the swipe completed.
   */
  private boolean swipedRight;

  public SwipeCardCallback(RecyclerView recyclerView, IssueSquareAdapter adapter) {
    // Zero drag directions disable moving; the second argument enables swiping up, down, left and
    // right.
    super(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT
        | ItemTouchHelper.RIGHT);

    //居中后，距中间的容错值
    swipeThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
        recyclerView.getContext().getResources().getDisplayMetrics());
    this.recyclerView = recyclerView;
    this.adapter = adapter;
  }

  @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    Log.e("swipecard", "厉害了");
    adapter.handleSwipe(viewHolder.getAdapterPosition(), swipedRight);
    // The swiped view is recycled, so the tilt from onChildDraw is cleared before the view can
    // show another card.
    viewHolder.itemView.setRotation(0);
  }

  @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
      RecyclerView.ViewHolder target) {
    return false;
  }

  @Override public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
    // Float.MAX_VALUE can never be reached as a fraction of the view's size, so a centered card is
    // never swiped by distance.
    return isCardCentered(viewHolder.itemView) ? Float.MAX_VALUE : super.getSwipeThreshold(viewHolder);
  }

  @Override public float getSwipeEscapeVelocity(float defaultValue) {
    // The last child is treated as the top card, as in onChildDraw; while it is centered, no fling
    // speed is enough to swipe.
    return isCardCentered(recyclerView.getChildAt(recyclerView.getChildCount() - 1))
        ? Float.MAX_VALUE : super.getSwipeEscapeVelocity(defaultValue);
  }

  @Override public float getSwipeVelocityThreshold(float defaultValue) {
    return isCardCentered(recyclerView.getChildAt(recyclerView.getChildCount() - 1))
        ? Float.MAX_VALUE : super.getSwipeVelocityThreshold(defaultValue);
  }

  /**
   * 是否居中
   */
  private boolean isCardCentered(View child) {
    // Compares the card's horizontal center with the list's: with list width 1080, card width 900
    // and x 90, the result is (540 - 90) - 450 = 0, which counts as centered.
    return Math.abs(
        (recyclerView.getWidth() / 2 - child.getX()) - (child.getWidth() / 2)) < swipeThreshold;
  }

  private float getSwipeDistance(RecyclerView.ViewHolder viewHolder) {
    return recyclerView.getWidth() * 0.5f;
  }

  @Override public void onChildDraw(Canvas c, RecyclerView recyclerView,
      RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
      boolean isCurrentlyActive) {
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    double distance = Math.sqrt(dX * dX + dY * dY);
    // Progress uses the straight-line drag distance against half the list width; a 300 px drag on
    // a 1200 px list gives 0.5, and progress is capped at 1.
    double fraction = distance / getSwipeDistance(viewHolder);

    if (fraction > 1) {
      fraction = 1;
    }
    int childCount = recyclerView.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = recyclerView.getChildAt(i);
      int level = childCount - i - 1;
      if (level > 0) {
        // Each lower card starts 0.1 smaller per level and grows by 0.1 at full progress; level 1
        // goes from 0.9 to 1.0, taking the place of the card above it.
        child.setScaleX((float) (1 - 0.1f * (level) + 0.1f * fraction));
        // Only levels 1 and 2 also scale vertically and rise by one TRANS_Y_GAP as progress
        // reaches 1; deeper cards change only their width.
        if (level < 3) {
          child.setScaleY((float) (1 - 0.1f * (level) + 0.1f * fraction));
          child.setTranslationY(
              (float) (OverLayCardLayoutManager.TRANS_Y_GAP * (level)
                  - OverLayCardLayoutManager.TRANS_Y_GAP * fraction));
        }
      } else {
        // The tilt follows horizontal drag alone, clamped to -1 through 1 of half the width, so it
        // is at most 15 degrees either way; a quarter-width drag gives 7.5.
        float ratio = dX / getSwipeDistance(viewHolder);
        if (ratio > 1) {
          ratio = 1;
        } else if (ratio < -1) {
          ratio = -1;
        }
        child.setRotation(ratio * 15);
      }
    }
    float center = this.recyclerView.getWidth() / 2;
    // course is the list's center minus the card's center. It is positive when the card's center
    // lies left of the list's center, which sets swipedRight to true. A negative value sets it
    // false, and exactly zero keeps the previous value.
    float course = center - viewHolder.itemView.getX() - viewHolder.itemView.getWidth() / 2;
    if (course > 0) {
      swipedRight = true;
    } else if (course < 0) {
      swipedRight = false;
    }
  }
}
