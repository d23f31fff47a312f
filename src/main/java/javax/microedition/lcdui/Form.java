/*
 * Opens a web page in a full-screen dialog over the game activity and shows a load message over
 * the page until it finishes loading. setUrl and setLoadMsg may be called from any thread, because
 * both post their work to the UI thread of GameActivity.DEFAULT_ACTIVITY. The views are built on
 * the first setUrl and reused after that. Posted tasks run in call order, so a setLoadMsg sent
 * after setUrl still finds the view that show made, and one sent before it is kept in loadMsg for
 * show to use.
 */
package javax.microedition.lcdui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordetix.android.GameActivity;

/**
 * Not the MIDP Form: a web page holder that scripts fill (syscall 22257: setUrl, then
 * setLoadMsg). setUrl opens a full-screen window over the game with a WebView on the url; the
 * load message shows over the page until it has loaded. Back closes the window.
 */
public class Form {
	private String title;
	private String url;
	private String loadMsg = "";
	private Dialog dialog;
	private WebView web;
	private TextView msgView;

	public Form(String title) {
		this.title = title;
	}

	/**
	 * The url is stored before posting so that show can read it on the UI thread, where the views
	 * must be built and touched.
	 */
	public void setUrl(String url) {
		this.url = url;
		final Activity a = GameActivity.DEFAULT_ACTIVITY;
		a.runOnUiThread(new Runnable() {
			public void run() {
				show(a);
			}
		});
	}

	public void setLoadMsg(String msg) {
		// Null becomes the empty string, so the message view is never given null. Before the first
		// setUrl, msgView is still null and only loadMsg is kept.
		loadMsg = msg == null ? "" : msg;
		GameActivity.DEFAULT_ACTIVITY.runOnUiThread(new Runnable() {
			public void run() {
				if (msgView != null)
					msgView.setText(loadMsg);
			}
		});
	}

	private void show(Activity a) {
		// The dialog, WebView and message view are built once; later setUrl calls load the new url
		// into the same WebView and show the same dialog again.
		if (dialog == null) {
			FrameLayout root = new FrameLayout(a);
			web = new WebView(a);
			msgView = new TextView(a);
			msgView.setTextColor(0xffffffff);
			msgView.setBackgroundColor(0xcc000000);
			msgView.setPadding(16, 8, 16, 8);
			web.setWebViewClient(new WebViewClient() {
				public void onPageFinished(WebView view, String u) {
					// This runs for every finished page, links followed inside the WebView
					// included; the message stays hidden until show makes it visible again.
					msgView.setVisibility(View.GONE);
				}
			});
			root.addView(web);
			root.addView(msgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			dialog = new Dialog(a, android.R.style.Theme_NoTitleBar_Fullscreen);
			dialog.setTitle(title);
			dialog.setContentView(root);
		}
		// The message is reset and shown again on every setUrl, so each new load starts with it
		// covering the page.
		msgView.setText(loadMsg);
		msgView.setVisibility(View.VISIBLE);
		web.loadUrl(url);
		dialog.show();
	}
}
