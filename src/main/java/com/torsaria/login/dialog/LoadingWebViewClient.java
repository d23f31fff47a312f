/*
 * Shows the loading view while a page loads in the web view and hides it once a page finishes or
 * fails; the reference is then dropped, so later navigations show nothing.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsaria.login.codec.LoadingView;

class LoadingWebViewClient extends WebViewClient {
	
	final CustomerServiceDialog dialog;
	Context context;
	View progressBar;
	
	public LoadingWebViewClient(CustomerServiceDialog dialog, Context context,LoadingView loadingView) {
		this.dialog=dialog;
		this.context = context;
		this.progressBar = loadingView;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			// Because the reference is cleared here, onPageStarted skips the view on every later
			// load.
			progressBar = null;
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
			progressBar = null;
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// This one tel: link is swallowed; every other URL loads in the same WebView, and
		// returning true keeps the system from handling it.
		if ("tel:5550123456".equals(url)) {
		} else {
			view.loadUrl(url);
		}
		return true;
	}

}
