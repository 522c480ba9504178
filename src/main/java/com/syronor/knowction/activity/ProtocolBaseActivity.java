/*
 * Base for the statement screens: it finds and configures the WebView in the subclass layout and
 * makes the back key walk the page history before leaving. webView is null until initViews has
 * run, and the layout set by the subclass must contain web_law_statement.
 */
package com.syronor.knowction.activity;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;

public abstract class ProtocolBaseActivity extends BaseActivity {

    protected WebView webView;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initViews(){
        webView = findViewById(R.id.web_law_statement);
        WebSettings webSettings = webView.getSettings();
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through pages visited inside the WebView and finishes the activity only
        // once no history is left; every other key returns false, so it is not consumed here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
}
