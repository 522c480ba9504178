/*
 * Dialog-style demo screen that pairs DemoDialogView as its presenter with an
 * EmptyDemoResultHandler as its view data, and adds nothing beyond choosing these two classes.
 */
package com.syronor.demo.presenter;

import com.syronor.base.BaseDialogActivity;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.DemoDialogView;
import com.syronor.knowction.EmptyDemoResultHandler;

public class DemoDialogActivity extends BaseDialogActivity {
    /**
     * Every call to onViewDataCreate builds a new empty handler.
     */
    public EmptyDemoResultHandler createDelegate() {
        return new EmptyDemoResultHandler();
    }

    @Override
    public ActivityDelegate onViewDataCreate() {
        return createDelegate();
    }

    @Override
    protected Class<DemoDialogView> getPresenterClass() {
        return DemoDialogView.class;
    }
}
