/*
 * Client for the advert WebView; with it set, the WebView loads links itself, and page finish only
 * defers to the default.
 */
package com.pelriro.telrerel.ct.fragment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WhtWebViewClient extends WebViewClient {
		final WhtFragment fragment;

		WhtWebViewClient(WhtFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}
