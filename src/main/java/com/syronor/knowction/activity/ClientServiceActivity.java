package com.syronor.knowction.activity;

import android.os.Bundle;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;

/**
 * The contact page opened from the settings: how to reach customer service.
 */
public class ClientServiceActivity extends BaseActivity {

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_client_service, R.drawable.icon_navigation_back, R.string.title_client_service, -1);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle bundle) {
    }
}
