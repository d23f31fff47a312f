/*
 * Shows the login floating window and finishes the hosting activity; LoginDialog attaches it to
 * the dialog's title bar. The context must be an Activity, or the cast throws ClassCastException.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.content.Context;

import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.ui.LoginFloatWindow;

/**
 * 
 *类描述：点击返回按钮时创建登录悬浮窗
 */
class ExitCallback implements ActionCallback {
	final LoginDialog builder;
	final Context context;

	ExitCallback(LoginDialog builder, Context context) {
		this.builder = builder;
		this.context = context;
	}

	public void perform() {
		//创建悬浮窗口
		new LoginFloatWindow().showFloatWindow(context);
		
		((Activity) context).finish();
	}

}
