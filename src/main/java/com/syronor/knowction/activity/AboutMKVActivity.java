/*
 * Screen showing the app's version under a title bar with a back icon; only initData does any
 * work, filling in the version text.
 */
package com.syronor.knowction.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.syronor.knowction.CommonUtils;
import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;

/**
 * The "about" screen opened from the settings: the app's name and its version.
 */
public class AboutMKVActivity extends BaseActivity {

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_about_mkv, R.drawable.icon_navigation_back, R.string.title_about_mkv, -1);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle bundle) {
        TextView textView = (TextView) findViewById(R.id.tv_about_version);
        // The string resource is a format whose placeholder receives the package version name.
        textView.setText(String.format(getString(R.string.text_version_name), CommonUtils.getVersionName(this)));
    }
}
