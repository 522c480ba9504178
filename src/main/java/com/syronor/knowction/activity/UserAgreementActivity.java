/*
 * Shows the user agreement page in the WebView inherited from ProtocolBaseActivity, under a title
 * bar with a back icon. Loading stops on any SSL error, and tapped links stay inside this WebView.
 */
package com.syronor.knowction.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syronor.knowction.R;

//유저협의
public class UserAgreementActivity extends ProtocolBaseActivity {

    @Override
    public void initLayout() {
        setContentWithTitleBar(R.layout.activity_law_protocol,R.drawable.icon_navigation_back,R.string.title_user_agreement,-1);
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        /*
         * 나 유저 협의서*/
        String url = "https://docs.example/statement/protocol.html";

        webView.loadUrl(url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // ssl 인증오류 시 로딩 중단
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Always returns true, so a URL starting with http loads here and a link with any
                // other scheme is dropped rather than handed to another app.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }
}
