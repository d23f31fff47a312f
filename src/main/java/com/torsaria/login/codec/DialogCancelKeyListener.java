/*
 * When the back key goes down while the dialog is showing, this installs a DialogCancelListener so
 * that the cancel which follows runs the callback. Returning false leaves the key unconsumed, so
 * the dialog's own back handling still proceeds.
 */
package com.torsaria.login.codec;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

class DialogCancelKeyListener implements DialogInterface.OnKeyListener {
	final DialogViewFactory builder;
	final ActionCallback callback;
	final Dialog dialog;
	
	DialogCancelKeyListener(DialogViewFactory builder,Dialog dialog, ActionCallback callback) {
		this.builder = builder;
		this.dialog=dialog;
		this.callback = callback;
	}
	
	public boolean onKey(DialogInterface dia, int keyCode, KeyEvent event) {
		  if (dialog.isShowing() && keyCode ==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
			  dialog.setOnCancelListener(new DialogCancelListener(this));
		  }
		
		return false;
	}

}
