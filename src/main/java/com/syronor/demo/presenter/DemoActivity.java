/*
 * Demo screen that uses DemoView as its presenter and a new DemoActivityDelegate as its view data.
 * Once the view is ready it registers one click listener on the ids from getClickViewIds. bt_click
 * hands the presenter to the delegate's dispatchResult, and bt_click_dialog opens
 * DemoDialogActivity.
 */
package com.syronor.demo.presenter;

import android.content.Intent;
import android.view.View;

import com.syronor.base.BaseActivity;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.DemoActivityDelegate;
import com.syronor.knowction.DemoView;
import com.syronor.knowction.R;

public class DemoActivity extends BaseActivity {

    /**
     * Returns a new handler on every call, and onViewDataCreate creates one each time.
     */
    public DemoActivityDelegate createDelegate()
    {
        return new DemoActivityDelegate();
    }

    @Override
    public ActivityDelegate onViewDataCreate() {
        return createDelegate();
    }

    @Override
    protected Class<DemoView> getPresenterClass() {
        return DemoView.class;
    }


    @Override
    protected void onViewReady() {
        ((DemoView) presenter).setClickListeners(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ids other than these two buttons match neither branch and are ignored.
                if (v.getId()==R.id.bt_click){
                    // The view data must be a DemoActivityDelegate, otherwise the cast throws.
                    if (viewData != null) {
                        ((DemoActivityDelegate) viewData).dispatchResult((DemoView) presenter);
                    }
                }else if (v.getId()==R.id.bt_click_dialog){
                    // DemoActivity.this is needed because plain this inside the listener refers to
                    // the anonymous class.
                    DemoActivity.this.startActivity(new Intent(DemoActivity.this,DemoDialogActivity.class));
                }
            }
        }, ((DemoView) presenter).getClickViewIds());
    }
}
