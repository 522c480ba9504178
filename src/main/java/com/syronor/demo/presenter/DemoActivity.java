package com.syronor.demo.presenter;

import android.content.Intent;
import android.view.View;

import com.syronor.base.BaseActivity;
import com.syronor.knowction.ActivityDelegate;
import com.syronor.knowction.DemoResultHandler;
import com.syronor.knowction.DemoView;
import com.syronor.knowction.R2;

public class DemoActivity extends BaseActivity {

    /**
     * Returns a new handler on every call, and getViewData creates one each time.
     */
    public DemoResultHandler initToolbar()
    {
        return new DemoResultHandler();
    }

    @Override
    public ActivityDelegate getViewData() {
        return initToolbar();
    }

    @Override
    protected Class<DemoView> getPresenterClass() {
        return DemoView.class;
    }


    /**
     * Casts presenter to DemoView, which must match the class from getPresenterClass.
     */
    @Override
    protected void onViewReady() {
        ((DemoView) presenter).setClickListeners(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the two known ids are handled. Clicks on other views are ignored.
                if (v.getId()==R2.IdRes.bt_click){
                    // The helper must be a DemoResultHandler, otherwise the cast throws.
                    if (permissionHelper != null) {
                        ((DemoResultHandler) permissionHelper).dispatchResult((DemoView) presenter);
                    }
                }else if (v.getId()==R2.IdRes.bt_click_dialog){
                    DemoActivity.this.startActivity(new Intent(DemoActivity.this,DemoDialogActivity.class));
                }
            }
        }, ((DemoView) presenter).getClickViewIds());
    }
}
