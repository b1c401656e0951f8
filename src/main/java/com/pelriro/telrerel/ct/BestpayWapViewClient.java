/*
 * WebView client for RechargeBestpayWapActivity. It hides the activity's loading layout when a
 * page finishes, keeps every link inside the same WebView, and cancels any load that reports an
 * SSL error.
 */
package com.pelriro.telrerel.ct;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * webview client class for bestpay
 */
class BestpayWapViewClient extends WebViewClient {
	final RechargeBestpayWapActivity activity;

	BestpayWapViewClient(RechargeBestpayWapActivity rechargeBestpayWapActivity) {
		super();
		this.activity = rechargeBestpayWapActivity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.loadingLayout.setVisibility(View.INVISIBLE);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL here and returning true keeps navigation inside this WebView rather than
		// passing the URL to another app.
		view.loadUrl(url);
		return true;
	}

	@Override 
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
		// refuse pages with invalid certificates
		sslErrorHandler.cancel();
  }
}
