/*
 * Shows a progress bar while a WebView loads a page and keeps link navigation inside the same
 * WebView.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/** 
 * 打开网页时显示加载进度条. 
 */
class LoadingWebViewClient extends WebViewClient {

	Context context;
	ProgressBar progressBar;
	final LoginFloatWindow loginFloatWindow;
	public LoadingWebViewClient(LoginFloatWindow loginfloatwindow, Context context, ProgressBar progressBar) {
		super();
		this.loginFloatWindow = loginfloatwindow;
		this.context = context;
		this.progressBar = progressBar;
	}

    @Override
    public void onPageFinished(WebView webview, String url)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
            // The reference is dropped after the first finish or error, so later page loads in
            // this WebView show no progress bar.
            progressBar = null;
        }
        super.onPageFinished(webview, url);
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap bitmap)
    {
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        super.onPageStarted(webview, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl)
    {
        if(progressBar != null)
        {
            progressBar.setVisibility(View.GONE);
            progressBar = null;
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	// Every other link loads in this same WebView, and returning true stops the system from
    	// handling it. The single tel: URL checked here is neither loaded nor passed on, so
    	// tapping it does nothing.
    	if(!"tel:5550000000".equals(url)){
    		view.loadUrl(url);
    	} 
    	return true;
    }
}
