/*
 * Base screen that wraps every layout-resource content view in a full-size FrameLayout. Whenever
 * content is set through either View overload, it shows or hides the toolbar, makes the navigate
 * icon finish the activity, and applies the status bar color. Subclasses change this by overriding
 * shouldShowToolbar and applyDefaultStatusBar. The presenter class and view data both default to
 * null.
 */
package com.syronor.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syronor.base.databind.DataBindActivity;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;
import com.syronor.knowction.ImmersiveStatusBar;
import com.syronor.knowction.R;

public class BaseActivity<T extends ToolbarHost, D extends ActivityDelegate> extends DataBindActivity<T, D> {
    @Override
    public void setContentView(int layoutResID) {
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The layout is inflated without a parent and placed in the frame, and the frame goes
        // through setContentView(View), so initToolbar runs once per call.
        View root = getLayoutInflater().inflate(layoutResID, null);
        frameLayout.addView(root);
        setContentView(frameLayout);

    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initToolbar();

    }

    private void initToolbar() {
        // The content must hold views with ids layout_toolbar and iv_navigate_icon, because
        // findViewById returns null when either is absent.
        findViewById(R.id.layout_toolbar).setVisibility(shouldShowToolbar() ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_navigate_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyDefaultStatusBar();
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    protected void applyDefaultStatusBar() {
        setStatusBarColor(getResources().getColor(R.color.common_status_bar_color));
    }

    public void setStatusBarColor(int color) {
        ImmersiveStatusBar.applyStatusBarColor(getWindow(), color);
    }

    @Override
    protected Class<T> getPresenterClass() {
        return null;
    }

    @Override
    public D onViewDataCreate() {
        return null;
    }
}
