/*
 * Serves as a single front for the login and payment modules: every instance method forwards to
 * the UserConnect or PayConnect singleton, or to InputValidator, fetched with the context it is
 * given. The three-argument getInstance must run first, since it passes appId and appKey to both
 * modules. The static appContext is overwritten by every getInstance call, and close and confirm
 * use that last stored context instead of one passed in.
 */
package com.torsaria.base;

import android.content.Context;

import com.torsaria.login.ChangeUserListener;
import com.torsaria.login.LoginResultListener;
import com.torsaria.login.UserConnect;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.pay.PayConnect;
import com.torsaria.pay.PayResultListener;

/**
 * 统一对接接口类
 * 
 */
public class TorsariaConnect {
	/**
	 * SDK版本号(v3.1.7p)
	 */
	public static final String LIBRARY_VERSION_NUMBER = "3.1.7p";

	private static String appId = "";
	private static String appKey = "";
	private static Context appContext;
	private static TorsariaConnect instance = null;

	/**
	 * 获取统一接口实例并保存上下文
	 * 
	 * @param context
	 *            Activity上下文
	 */
	public static TorsariaConnect getInstance(Context context) {
		// Runs before the null check, so the saved context is replaced by the latest caller's even
		// when the singleton already exists; close and confirm later use it.
		appContext = context;
		if (instance == null) {
			instance = new TorsariaConnect();
		}
		return instance;
	}

	/**
	 * 初始化统一接口，同时初始化登录与支付接口
	 * 
	 * @param appId
	 *            为该游戏分配的APPID
	 * @param appKey
	 *            渠道号
	 * @param context
	 *            Activity上下文
	 */
	public static TorsariaConnect getInstance(String appId, String appKey,
			Context context) {
		TorsariaConnect.appId = appId;
		TorsariaConnect.appKey = appKey;
		appContext = context;
		// Both modules are set up before this singleton is returned, so later login and pay calls
		// find their instances already holding the app id and channel.
		UserConnect.getInstance(appId, appKey, context);
		PayConnect.getInstance(appId, appKey, context);
		if (instance == null) {
			// Goes through the one-argument getInstance, which stores context in appContext a
			// second time and then creates the instance.
			instance = getInstance(context);
		}
		return instance;
	}

	/**
	 * 设置跳转的类名
	 * 
	 * @param context
	 *            Activity上下文
	 * @param className
	 *            类名
	 */
	public void setSkipClassName(Context context, String className) {
		UserConnect.getInstance(context).setClassName(context, className);
	}

	/**
	 * 登录
	 * 
	 * @param context
	 *            Activity上下文
	 * @param listener
	 *            登录结果监听类LoginResultListener
	 */
	public void login(Context context, LoginResultListener listener) {
		UserConnect.getInstance(context).login(context, listener);
	}

	public void pay(Context context, String proid, String propName, float proPrice, String orderId,String callbackurl,
			String exdata, PayResultListener listener) {
		PayConnect.getInstance(context).pay(context, proid, propName, proPrice, orderId, callbackurl,
				exdata, listener);
	}

	/**
	 * 关闭支付界面
	 * 
	 * @param context
	 *            调用该方法的Activity上下文
	 */
	public void closePayView(Context context) {
		PayConnect.getInstance(context).closePayView(context);
	}

	/**
	 * 供渠道接入者调用，用于关闭支付与登录接口
	 * 
	 */
	public void close() {
		// An exception from the payment close is only printed, so the login module is still closed
		// on the next line.
		try {
			PayConnect.getInstance(appContext).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		UserConnect.getInstance(appContext).close();
	}

	/**
	 * 供渠道接入者调用，用于设置切换账号监听
	 * 
	 */
	public void change(Context context, ChangeUserListener listener) {
		UserConnect.getInstance(context).change(context, listener);
	}

	/**
	 * 供渠道接入者调用，用于获取设备id
	 * 
	 */
	public String getDeviceId(Context context) {
		return PayConnect.getInstance(context).getDeviceId(context);
	}

	/**
	 * 供渠道接入者调用<br>
	 * return 1<br>
	 * 竖屏：PORTRAIT, return 2 横屏：LANDSCAPE
	 * 
	 */
	public int getScreenStatus(Context context) {
		// Returns whatever InputValidator reports; UserConnect.login treats 1 as portrait and 2 as
		// landscape.
		return InputValidator.getInstance(context).getOrientation(context);
	}

	public void confirm(String confitm, int payType) {
		PayConnect.getInstance(appContext).confirm(confitm, payType);
	}

	public void OpenFloatWindow(Context context) {
		UserConnect.getInstance(context).OpenFloatWindow();
	}

	public void closeFloatWindow(Context context) {
		UserConnect.getInstance(context).closeFloatWindow();
	}

	/**
	 * 设置是否自动登录
	 * 
	 * @param isAutoLogin
	 *            是否自动登录
	 */
	public void setAutoLogin(Context context, boolean isAutoLogin) {
		UserConnect.getInstance(context).setAutoLogin(isAutoLogin);
	}

	public void returnFloatWindowState(Context context) {
		UserConnect.getInstance(context).returnFloatWindowState();
	}

}
