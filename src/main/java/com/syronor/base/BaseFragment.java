/*
 * Fragment base with null defaults for the presenter class and view data. Subclasses override
 * onViewDataCreate to supply their own delegate.
 */
package com.syronor.base;

import com.syronor.base.databind.DataBindFragment;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;

public class BaseFragment<T extends ToolbarHost, D extends ActivityDelegate> extends DataBindFragment<T, D> {
    @Override
    public D onViewDataCreate() {
        return null;
    }

    @Override
    protected Class<T> getPresenterClass() {
        return null;
    }
}
