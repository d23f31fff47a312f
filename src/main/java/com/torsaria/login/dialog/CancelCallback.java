/*
 * When the login dialog is cancelled, this closes the dialog if it is still showing, shows the
 * login floating window and finishes the activity. The finish and the listener report happen only
 * if the activity isn't already finishing, so repeated cancels report at most once. The context
 * must be an Activity.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.content.Context;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.ui.LoginFloatWindow;

/**
 * 
 *类描述：取消登录对话框时，创建登录悬浮窗
 */
class CancelCallback implements ActionCallback {
	final LoginDialog builder;
	final Context context;
	final LoginResultListener listener;

	CancelCallback(LoginDialog builder, Context context, LoginResultListener listener) {
		this.builder = builder;
		this.context = context;
		this.listener = listener;
	}

	public void perform() {
		
		if(builder.dialog!=null&&builder.dialog.isShowing()){
			builder.dialog.cancel();
		}
		
		new LoginFloatWindow().showFloatWindow(context);
		
		if(!((Activity) context).isFinishing()) {
			((Activity) context).finish();
			listener.getResult(2,"","","");
		}
	}

}
