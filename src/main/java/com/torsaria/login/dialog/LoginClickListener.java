/*
 * Validates the account and password typed into a LoginDialog. When both pass, it cancels the
 * dialog and starts LoginTask with the shared loading and notice views. The checks run in a fixed
 * order and stop at the first failure, showing one short toast.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.flow.LoginTask;

/**
 * 
 *类描述：登录按钮点击监听，校验输入后开启登录任务
 */
class LoginClickListener implements View.OnClickListener {
	final LoginDialog builder;
	final Context context;
	final LoadingView ancestor;
	final TextView noticeText;
	final LinearLayout noticeLayout;
	final LinearLayout bottomLayout;
	final LoginResultListener listener;
	
	
	LoginClickListener(LoginDialog builder, Context context,
			LoadingView ancestor, TextView noticeText,
			LinearLayout noticeLayout, LinearLayout bottomLayout,
			LoginResultListener listener) {
		super();
		this.builder = builder;
		this.context = context;
		this.ancestor = ancestor;
		this.noticeText = noticeText;
		this.noticeLayout = noticeLayout;
		this.bottomLayout = bottomLayout;
		this.listener = listener;
	}



	/**
	 * The account must be 6 to 30 characters and pass isValidUsername; the password must be 6 to
	 * 30 characters and pass isAlphanumeric. Because the character check comes before the upper
	 * length check, a 31-character account containing a rejected character gets the character
	 * message, not the length one. Likewise, account abc12 stops at the 6-character minimum even
	 * when the password is valid.
	 */
	public void onClick(View v) {
		String account = builder.accountField.getText().toString();
		String password = builder.passwordField.getText().toString();
		
		//校验账号和密码
		if ( null == account || "".equals(account)) {
			Toast.makeText(context, "请选择账号",
					Toast.LENGTH_SHORT).show();
		}else if (null == password || "".equals(password)) {
			Toast.makeText(context, "请输入密码",
					Toast.LENGTH_SHORT).show();
			
		}else if (account.length()< 6) {
			Toast.makeText(context, "账号长度至少6位，请重新输入！",
					Toast.LENGTH_SHORT).show();
			
		}else if(!InputValidator.getInstance(context).isValidUsername(account)){
			Toast.makeText(context, "账号中包含特殊字符，请重新输入",
					Toast.LENGTH_SHORT).show();
		}else if(account.length()>30){
			Toast.makeText(context, "账号长度最大30位，请重新输入",
					Toast.LENGTH_SHORT).show();
		}else if (password.length()< 6) {
			Toast.makeText(context, "密码长度至少6位，请重新输入！",
					Toast.LENGTH_SHORT).show();
			
		}else if(password.length()>30){
			Toast.makeText(context, "密码长度最大30位，请重新输入",
					Toast.LENGTH_SHORT).show();
		}else if(!InputValidator.getInstance(context).isAlphanumeric(password)){
			Toast.makeText(context, "密码只能为数字或字母，请重新输入",
					Toast.LENGTH_SHORT).show();
		}else{
			
			// Only the account and the typed password go into AccountInfo; LoginTask also receives
			// the views and listener given to the constructor.
			AccountInfo accountInfo = new AccountInfo();
			accountInfo.setAccount(account);
			accountInfo.setOldPassword(password);
			
			// The dialog is cancelled only if it is still showing, and always before the task
			// starts.
			if (builder.dialog != null && builder.dialog.isShowing()) {
				builder.dialog.cancel();
			}
			new LoginTask(context, accountInfo, ancestor, noticeText, noticeLayout, bottomLayout, listener).execute();
			
		}
	}
}
