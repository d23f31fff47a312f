package com.torsaria.login;

/**
 * 登录认证结果返回接口
 */
public interface LoginResultListener {
	/**
	 * 使用UserConnect.login()传入的{@link LoginResultListener}回调
	 */
	void getResult(int comeFrom, String loginUsername, String userId, String sessionId);

}
