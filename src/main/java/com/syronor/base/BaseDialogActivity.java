/*
 * Activity sized as a dialog with no toolbar: instead of a status bar color, its window takes a
 * fraction of the screen size.
 */
package com.syronor.base;

import android.view.WindowManager;

import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;
import com.syronor.knowction.ScreenUtils;

public class BaseDialogActivity<T extends ToolbarHost, D extends ActivityDelegate> extends BaseActivity<T, D> {
    protected int getDialogHeight() {
        // Integer math multiplies first, so a 2000-pixel-high screen gives 1200, and a
        // 1080-pixel-wide screen gives a width of 756.
        return ScreenUtils.getScreenHeight() * 3 / 5;
    }

    protected int getDialogWidth() {
       return ScreenUtils.getScreenWidth() * 7/10;
    }

    @Override
    protected final void applyDefaultStatusBar() {
        WindowManager.LayoutParams params =getWindow().getAttributes();
        params.width=getDialogWidth();
        params.height = getDialogHeight();
        getWindow().setAttributes(params);
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }
}
