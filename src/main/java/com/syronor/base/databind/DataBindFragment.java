/*
 * Gives the presenter fragment a view-data delegate from onViewDataCreate. The delegate is built
 * in the constructor, rebuilt in onCreate when null, and dropped on detach.
 */
package com.syronor.base.databind;

import android.os.Bundle;

import com.syronor.base.presenter.PresenterFragment;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;

public abstract class DataBindFragment<T extends ToolbarHost, D extends ActivityDelegate> extends PresenterFragment<T> {

    protected D viewData;
    public DataBindFragment() {
        // The superclass constructor runs implicitly first, but subclass field initializers have
        // not yet run, so an override sees those fields unset.
        viewData=onViewDataCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(viewData == null) {
            viewData = onViewDataCreate();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared after super.onDetach, so detaching there can still use it.
        viewData = null;
    }

    public abstract D onViewDataCreate();
}
