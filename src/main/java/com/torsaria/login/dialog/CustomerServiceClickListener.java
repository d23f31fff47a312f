/*
 * Click handler that cancels the login dialog held by a LoginDialog, if it is showing, and then
 * opens a CustomerServiceDialog with the context, result listener, loading view and notice and
 * bottom views captured at construction.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.LoadingView;

/**
 * 
 *类描述：点击联系客服图标时，关闭登录对话框并显示客服对话框
 */
class CustomerServiceClickListener implements View.OnClickListener {
	final LoginDialog builder;
	final Context context;
	final LoginResultListener listener;
	final LoadingView ancestor;
	final TextView noticeText;
	final LinearLayout noticeLayout;
	final LinearLayout bottomLayout;

	CustomerServiceClickListener(LoginDialog builder, Context context, LoginResultListener listener, LoadingView ancestor, 
			TextView noticeText,LinearLayout noticeLayout,LinearLayout bottomLayout) {
		this.builder = builder;
		this.context = context;
		this.listener = listener;
		this.ancestor = ancestor;
		this.noticeText = noticeText;
		this.noticeLayout = noticeLayout;
		this.bottomLayout = bottomLayout;
	}
	
	public void onClick(View v) {
		// The null and isShowing checks mean cancel runs only on a dialog that exists and is on
		// screen.
		if(builder.dialog!=null&&builder.dialog.isShowing()){
			builder.dialog.cancel();
		}
		// Each click builds a new CustomerServiceDialog instance.
		new CustomerServiceDialog().show(context,listener, ancestor, noticeText, noticeLayout, bottomLayout);
	}

}
