/*
 * Shows the user guide page in the inherited WebView, under a back-icon title bar, with the same
 * SSL and in-WebView link handling as the agreement screen. After each page finishes loading, it
 * runs a script that shrinks images to fit.
 */
package com.syronor.knowction.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syronor.knowction.R;

public class UserGuideActivity extends ProtocolBaseActivity {

    @Override
    public void initLayout() {
        setContentWithTitleBar(R.layout.activity_law_protocol,R.drawable.icon_navigation_back,R.string.title_user_guidance,-1);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        /*
         * 나 유저 지도*/
        String url = "https://docs.example/statement/userGuide.html";

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); //ssl 인증오류 시 로딩 중단
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only links starting with http reach loadUrl; the true return keeps every link
                // out of other apps.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Caps each img at 80% of its container width and sets its height to auto so the
                // aspect ratio holds. This runs on every finished page, including links followed
                // in place.
                view.loadUrl("javascript:(function(){" +
                        "var objs = document.getElementsByTagName('img'); " +
                        "for(var i=0;i<objs.length;i++)  " +
                        "{" +
                        "var img = objs[i];       " +
                        "img.style.maxWidth = '80%'; img.style.height = 'auto';  " +
                        "}" +
                        "})()");
            }
        });
    }

}
