/*
 * Click listener that runs the given callback's perform() on every click, whatever view was
 * clicked.
 */
package com.torsaria.login.codec;

import android.view.View;

class CloseButtonListener implements View.OnClickListener {
	final DialogViewFactory builder;
	final ActionCallback callback;

	CloseButtonListener(DialogViewFactory builder, ActionCallback callback) {
		this.builder = builder;
		this.callback = callback;
	}

	public void onClick(View v) {

		callback.perform();
	}

}
