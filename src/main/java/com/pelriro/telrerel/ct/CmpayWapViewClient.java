/*
 * WebView client for the cmpay WAP recharge page. It hides the activity's loading layout when a
 * page finishes, cancels any load that reports an SSL error, and loads every navigated URL in the
 * same WebView.
 */
package com.pelriro.telrerel.ct;

import android.net.http.SslError;
import android.view.View;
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
    public void onPageFinished(WebView view, String url) {
        activity.loadingLayout.setVisibility(View.INVISIBLE);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView webview, SslErrorHandler sslerrorhandler, SslError sslerror) {
        sslerrorhandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        // Returning true after loadUrl tells the WebView the URL was handled here, so navigation
        // does not leave the app's view.
        return true;
    }
}
