/*
 * Shows the legal statement page in the WebView that ProtocolBaseActivity prepares; this subclass
 * only supplies the titled layout, the page address and a client that keeps navigation in the same
 * view.
 */
package com.syronor.knowction.activity;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.syronor.knowction.R;

public class LegalStatementActivity extends ProtocolBaseActivity{


    @Override
    protected void initLayout() {

        setContentWithTitleBar(R.layout.activity_law_protocol, R.drawable.icon_navigation_back, R.string.title_law_statement, -1);

    }

    @Override
    protected void initData(Bundle bundle) {

        webView.loadUrl("https://site.example/MKVStatement/legalstatement.html");
        webView.setWebViewClient(new android.webkit.WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书校验失败时取消加载
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL starting with http, which covers https too, is reloaded in this WebView;
                // other schemes are dropped, since returning true tells the WebView the app has
                // handled every link.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                }
                return true;
            }

        });
    }

}
