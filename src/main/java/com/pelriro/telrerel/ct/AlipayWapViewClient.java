/*
 * WebView client for RechargeAlipayWapActivity. It hides the loading layout once a page finishes,
 * loads every link inside the same WebView, and cancels any load that reports an SSL error.
 */
package com.pelriro.telrerel.ct;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AlipayWapViewClient extends WebViewClient {
	final RechargeAlipayWapActivity activity;
	
	AlipayWapViewClient(RechargeAlipayWapActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity. loadingLayout.setVisibility(View.INVISIBLE);
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Loading the URL here and returning true keeps navigation inside this WebView instead of
		// handing the URL to another app.
		view.loadUrl(url);
		return true;
	}

 	@Override 
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
 		// refuse pages with invalid certificates
 		sslErrorHandler.cancel();
   }
}
