/*
 * Adds a view-data delegate to the presenter activity. The subclass hook creates it, it is kept
 * until onDestroy, and it is rebuilt on restore if missing.
 */
package com.syronor.base.databind;

import android.os.Bundle;

import com.syronor.base.presenter.PresenterActivity;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;

public abstract class DataBindActivity<T extends ToolbarHost, D extends ActivityDelegate> extends PresenterActivity<T> {

    protected D viewData;
    public DataBindActivity() {
        super();
        // This runs from the constructor, before subclass fields are initialized, so an override
        // must not rely on them.
        viewData=onViewDataCreate();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(viewData == null) {
            viewData = onViewDataCreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewData = null;
    }

    public abstract D onViewDataCreate();
}
