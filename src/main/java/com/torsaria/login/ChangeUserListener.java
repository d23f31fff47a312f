/*
 * Callback that UserConnect.change hands to LoginFloatWindow for account switches.
 */
package com.torsaria.login;

/**
 * 切换账号监听
 */
public interface ChangeUserListener {
	void setChangeUser();
}
