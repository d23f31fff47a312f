/*
 * Empties the login dialog's password field; LoginDialog passes this callback to the account input
 * row it builds.
 */
package com.torsaria.login.dialog;

import com.torsaria.login.codec.ActionCallback;

/**
 * 
 *类描述：清空密码输入框
 */
class ClearPasswordCallback implements ActionCallback {
	final LoginDialog builder;

	ClearPasswordCallback(LoginDialog builder) {
		this.builder = builder;
	}

	public void perform() {
		//清空密码框内容
		builder.passwordField.setText("");
	}

}
