/*
 * Dialog fragment base with no presenter class and no view data by default, so viewData stays null
 * unless a subclass overrides onViewDataCreate.
 */
package com.syronor.base;

import com.syronor.base.databind.DataBindDialogFragment;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;

public class BaseDialogFragment<T extends ToolbarHost, D extends ActivityDelegate> extends DataBindDialogFragment<T, D> {
    @Override
    protected Class<T> getPresenterClass() {
        return null;
    }

    @Override
    public D onViewDataCreate() {
        return null;
    }
}
