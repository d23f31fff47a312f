/*
 * perform is the only behaviour: it closes the service dialog's inner dialog when it is showing,
 * then opens a new LoginDialog with every captured value forwarded. Unlike
 * RegisterTitleBackCallback, it reuses the listener handed in and changes no flag on the dialog it
 * closes.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.codec.LoadingView;

/**
 * Closes the customer service dialog and opens a new login dialog in its place.
 */
class ServiceTitleBackCallback implements ActionCallback{
	
	/**
	 * Only dialog is read here. The remaining fields are stored solely to be passed on to
	 * LoginDialog.show.
	 */
	final CustomerServiceDialog dialog;
	final Context context;
	final LoginResultListener listener;
	final LoadingView loginHandler;
	final TextView textView;
	final LinearLayout containerLayout;
	final LinearLayout footerLayout ;
	
	ServiceTitleBackCallback(CustomerServiceDialog dialog, Context context, LoginResultListener listener, LoadingView loginHandler, TextView textView, LinearLayout containerLayout,LinearLayout footerLayout){
		this.dialog=dialog;
		this.context=context;
		this.listener=listener;
		this.loginHandler=loginHandler;
		this.textView=textView;
		this.containerLayout=containerLayout;
		this.footerLayout=footerLayout;
	}
	
	@Override
	public void perform() {
		// Cancel only if the inner dialog exists and is showing. The login dialog still opens when
		// it is null or hidden.
		if(dialog.dialog!=null&&dialog.dialog.isShowing()){
			dialog.dialog.cancel();
		}
		// The new dialog gets the same context, listener and views the constructor received, so a
		// login result goes to the listener captured at construction.
		new LoginDialog().show("", context, "", "", listener, loginHandler, textView, containerLayout, footerLayout);

	}
}
