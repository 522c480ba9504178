/*
 * Shows a web page inside the app, loading the URL passed in the load_url extra, such as a
 * message's detail link from ActivityMessageAdapter. configureWebView sets up the WebView when the
 * views are created. Its two clients keep a progress bar and the title text in step with the page
 * being loaded.
 */
package com.syronor.knowction.module.msgcenter.presenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syronor.knowction.R;
import com.syronor.knowction.base.BaseActivity;

public class MessageLoadUrlActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    @Override
    protected void initLayout() {
        setContentWithTitleBar(R.layout.activity_message_load_url,
                R.drawable.icon_navigation_back,
                R.string.title_message,
                -1);
    }

    @Override
    protected void initViews() {
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The clients must be set before loadUrl runs, or the first page's start, progress and
        // title events would not reach them.
        configureWebView();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        String url = getIntent().getStringExtra("load_url");
        // The optional title extra is shown straight away. onReceivedTitle later replaces it with
        // the page's own title.
        String title = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        // With no URL the WebView stays blank and the progress bar is never changed.
        if(!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit the screen. Zoom controls are turned off.
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at every page start, including links followed inside the WebView, and
                // hidden again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // newProgress runs from 0 to 100 as the page loads.
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Replaces any title taken from the intent with the title the page reports.
                titleView.setText(title);
            }
        });
    }
}
