/*
 * Forwards a dialog cancel to perform() on the callback held by the DialogCancelKeyListener that
 * installed this listener.
 */
package com.torsaria.login.codec;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener{
	final DialogCancelKeyListener cancelKeyListener;
	
	DialogCancelListener(DialogCancelKeyListener dialogCancelKey) {
		this.cancelKeyListener=dialogCancelKey;
	}
	
	public void onCancel(DialogInterface dialog) {
		cancelKeyListener.callback.perform();
	}
	
}
