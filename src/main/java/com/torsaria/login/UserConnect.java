/*
 * Keeps login settings in the com.torsaria.login preferences and starts the login screen. A single
 * instance holds the context from whichever getInstance call created it. The three-argument form
 * must run first: it stores app_id and the channel, and it initialises analytics once. close drops
 * the instance when its Activity is finishing, so the next getInstance builds a new one with a
 * fresh context.
 */
package com.torsaria.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.dialog.LoginActivity;
import com.torsaria.login.ui.LoginFloatWindow;

/**
 * 用户登陆后，获取用户相关信息的接口类
 */
public class UserConnect {

	static UserConnect instance = null;
	/**
	 * Static, so a channel read from the manifest stays set for the rest of the process, even
	 * across instance resets.
	 */
	static String channelId = null;
	Context context;
	boolean floatWindowShown = false;

	UserConnect(Context context) {
		this.context = context;
	}

	/**
	 * 获取用户登陆接口实例
	 * 
	 * @param context
	 *            Activity上下文
	 */
	public static UserConnect getInstance(Context context) {
		// Later calls with a different context still get the instance built with the first one,
		// and every method that uses the field context works with that first context.
		if (instance == null) {
			instance = new UserConnect(context);
		}
		return instance;
	}

	/**
	 * 初始化用户登陆接口，保存appId与渠道号
	 * 
	 * @param appId
	 *            为该游戏分配的APPID
	 * @param appKey
	 *            渠道号
	 * @param context
	 *            Activity上下文
	 */
	public static UserConnect getInstance(String appId, String appKey, Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login",
				0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("app_id", appId);
		try {
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// Channel priority is manifest APP_PID first, then the appKey argument, then the
				// cached channel preference; with no APP_PID entry and appKey "k", "k" is logged
				// and written below.
				channelId = info.metaData.getString("APP_PID");
				if (channelId != null) {
					Log.i("LOGIN_PAY_SDK", "channel(uc manifest) : " + channelId);
				} else {
					if (appKey != null) {
						Log.i("LOGIN_PAY_SDK", "channel(uc code) : " + appKey);
					} else {
						appKey = sharedPreferences.getString("channel", "");
						if (appKey == null) {
							Log.e("LOGIN_PAY_SDK", "channel is not setted!");
						} else {
							Log.i("LOGIN_PAY_SDK", "channel(uc cache) : " + appKey);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// If meta-data is missing or reading it throws, channelId keeps its previous value; when
		// that is null, the appKey argument is stored as given, without the cache fallback above.
		if (channelId != null) {
			editor.putString("channel", channelId);
		} else {
			editor.putString("channel", appKey);
		}
		editor.commit();
		// Analytics is initialised only when the instance is first created here; a repeat call
		// after that just rewrites the stored preferences.
		if (instance == null) {
			instance = getInstance(context);
			LYPlatformAnalytics.init(context, "YOUR_ANALYTICS_APP_ID", appId, appKey);
		}
		return instance;
	}

	/**
	 * 关闭悬浮窗
	 * 
	 */
	public void closeFloatWindow() {
		floatWindowShown = true;
		new LoginFloatWindow().dismiss();
	}

	/**
	 * 供渠道接入者调用，用于设置切换账号监听
	 * 
	 */
	public void change(Context context, ChangeUserListener listener) {
		LoginFloatWindow.setChangeUserListener(listener);
	}

	/**
	 * 供渠道接入者调用，Activity结束时记录悬浮窗状态并释放实例
	 * 
	 */
	public void close() {
		// The stored context is cast to Activity; the instance is released only while that
		// Activity is finishing, after the float window state is written.
		if (context != null && ((Activity) context).isFinishing()) {
			returnFloatWindowState();
			if (instance != null) {
				instance = null;
			}
		}
	}

	/**
	 * 打开悬浮窗
	 * 
	 */
	public void OpenFloatWindow() {
		Log.e("TAG", floatWindowShown + "---0---");
		// Shows the window only when closeFloatWindow has run on this instance and the saved state
		// is exactly loginSucc; returnFloatWindowState replaces that state with onDestroy.
		if (floatWindowShown) {
			String showStateStr = context.getSharedPreferences("com.torsaria.login", 0)
					.getString("floatWindow", "");
			Log.e("TAG", showStateStr + "---1---");
			if ("loginSucc".equals(showStateStr)) {
				new LoginFloatWindow().showFloatWindow(context);
			}
		}
	}

	public void returnFloatWindowState() {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0)
				.edit();
		editor.putString("floatWindow", "onDestroy");
		editor.commit();
	}

	/**
	 * 获取登陆后保存的“是否自动登陆”开关状态
	 * 
	 */
	public boolean getAutoLogin() {
		String isUserAutoLogin = getUserAutoLogin();
		boolean isAutoLogin = true;
		// An explicit user choice stored as the string "true" or "false" wins. When none is
		// stored, the boolean isAutoLogin decides, with default false, and any other string leaves
		// the result true.
		if ("".equals(isUserAutoLogin)) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences("com.torsaria.login", 0);
			isAutoLogin = sharedPreferences.getBoolean("isAutoLogin", false);
		} else {
			if ("true".equals(isUserAutoLogin)) {
				isAutoLogin = true;
			} else if ("false".equals(isUserAutoLogin)) {
				isAutoLogin = false;
			}
		}
		return isAutoLogin;
	}

	public String getUserAutoLogin() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login",
				0);
		return sharedPreferences.getString("isUserAutoLogin", "");
	}

	/**
	 * 获取登陆后保存的用户帐号id
	 * 
	 */
	public String getUserId(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login",
				0);
		return sharedPreferences.getString("user_userid", "");
	}

	/**
	 * 获取登陆后保存的用户名
	 * 
	 */
	public String getUserName(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login",
				0);
		return sharedPreferences.getString("user_username", "");
	}

	/**
	 * 游戏登陆，结果通过LoginResultListener返回，跳转界面通过LoginActivity
	 * 
	 * @param context Activity上下文
	 * @param listener 登陆结果监听类LoginResultListener
	 */
	public void login(Context context, LoginResultListener listener) {
		// Only 1 and 2 are recorded; any other orientation value leaves the saved screen status
		// unchanged.
		int orientation = InputValidator.getInstance(context).getOrientation(context);
		if (1 == orientation) {
			InputValidator.getInstance(context).saveGameScreenStatus(context, "portrait");
		} else if (2 == orientation) {
			InputValidator.getInstance(context).saveGameScreenStatus(context, "landscape");
		}
		// The listener goes into a static slot before the Activity starts, so LoginActivity can
		// reach it once created.
		LoginActivity.setLoginResultListener(listener);
		context.startActivity(new Intent(context, LoginActivity.class));
	}

	public void setAutoLogin(boolean isAutoLogin) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0)
				.edit();
		editor.putBoolean("isAutoLogin", isAutoLogin);
		// Writes both keys, so getAutoLogin returns this value afterwards: setAutoLogin(false)
		// stores "false" and getAutoLogin then returns false.
		editor.putString("isUserAutoLogin", isAutoLogin + "");
		editor.commit();
	}

	public void setClassName(Context context, String className) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0)
				.edit();
		editor.putString("className", className);
		editor.commit();
	}

	public void setUserAutoLogin(String isUserAutoLogin) {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0)
				.edit();
		editor.putString("isUserAutoLogin", isUserAutoLogin);
		editor.commit();
	}
}
