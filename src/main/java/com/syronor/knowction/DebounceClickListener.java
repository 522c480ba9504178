/*
 * Wraps a click listener and drops any click that arrives within 500 ms of the last accepted
 * click.
 */
package com.syronor.knowction;

import android.view.View;

public class DebounceClickListener implements View.OnClickListener {

    /**
     * Static, so the window is shared by all instances and all isFastDoubleClick callers; a click
     * on one view also suppresses clicks on every other view for 500 ms.
     */
    private static long lastClickTime = 0;

    private View.OnClickListener delegate;

    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        // Only accepted clicks move the timestamp, and abs also treats a clock set backwards
        // within 500 ms as fast; with an accept at 1000, clicks at 1400 and 1600 give one
        // rejection and one acceptance.
        if (Math.abs(time - lastClickTime) <= 500) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    public DebounceClickListener(View.OnClickListener listener) {
        this.delegate = listener;
    }
    @Override
    public void onClick(View v) {
        if (!isFastDoubleClick()) {
            delegate.onClick(v);
        }
    }

}
