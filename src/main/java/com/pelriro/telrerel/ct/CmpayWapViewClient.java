package com.pelriro.telrerel.ct;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class CmpayWapViewClient extends WebViewClient {
    final RechargeCmpayWapActivity activity;

    CmpayWapViewClient(RechargeCmpayWapActivity rechargecmpaywapactivity) {
        super();
        activity = rechargecmpaywapactivity;
    }

    @Override
    public void onPageFinished(WebView webview, String s) {
        activity.loadingLayout.setVisibility(4);
        super.onPageFinished(webview, s);
    }

    @Override
    public void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError sslerror) {
        sslerrorhandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webview, String s) {
        webview.loadUrl(s);
        return true;
    }
}
