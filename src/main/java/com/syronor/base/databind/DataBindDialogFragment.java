/*
 * Gives the presenter dialog fragment a view-data delegate from onViewDataCreate. The delegate is
 * built in the constructor, rebuilt in onCreate when null, and dropped on detach.
 */
package com.syronor.base.databind;

import android.os.Bundle;

import com.syronor.base.presenter.PresenterDialogFragment;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.ToolbarHost;

public abstract class DataBindDialogFragment<T extends ToolbarHost, D extends ActivityDelegate> extends PresenterDialogFragment<T> {

    protected D viewData;
    public DataBindDialogFragment() {
        super();
        viewData=onViewDataCreate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds the delegate when onDetach has cleared it or when the hook returned null during
        // construction.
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
