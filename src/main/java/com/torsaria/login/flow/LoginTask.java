/*
 * Logs an account in on a background thread and plays the result on the login layout. onPreExecute
 * starts a 2000 ms Timer whose LoginTimerTask sets timeoutElapsed, and a successful request waits
 * for that flag, so the loading display runs at least that long. onLoginResult cancels the timer
 * and clears the comeFromAutoRegist flag. It then picks one of three shrink animations, whose
 * listeners continue the flow: success, server or request failure, or no network.
 */
package com.torsaria.login.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;

import java.util.Timer;

import org.json.JSONObject;

/**
 * 登录流程
 *
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {
	private Timer timer;
	/**
	 * Written on the Timer thread and read on the background thread in waitForTimeout, hence
	 * volatile.
	 */
	volatile boolean timeoutElapsed;
	AccountInfo loginParams;
	private boolean networkOk = true;
	LoginResultListener loginResultListener;
	private String errorMessage = "";
	LoadingView progressView;
	LinearLayout loginLayout;
	LinearLayout progressLayout;
	TextView statusText;
	/**
	 * Set only from a successful response; it stays null otherwise.
	 */
	String sessionId;
	private String displayName;
	Context context;
	
	public LoginTask(Context context, AccountInfo loginParams, LoadingView progressView, TextView statusText,
			LinearLayout progressLayout, LinearLayout loginLayout,
			LoginResultListener loginResultListener) {
		super();
		this.context = context;
		this.loginParams = loginParams;
		this.progressView = progressView;
		this.statusText = statusText;
		this.loginLayout = loginLayout;
		this.progressLayout = progressLayout;
		this.loginResultListener = loginResultListener;
		timeoutElapsed = false;
	}

	@Override
	protected void onPreExecute() {
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.torsaria.login",
				0);
		String comeFromAutoRegist = sharedPreferences.getString("comeFromAutoRegist", "");
		// AutoRegisterTask sets this to yes and has already scaled the layout in, so the animation
		// is skipped in that case.
		if (!"yes".equals(comeFromAutoRegist)) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			scaleAnimation.setDuration(500);
			loginLayout.startAnimation(scaleAnimation);
		}
		displayName = loginParams.getAccount();
		// Names over 16 characters are cut to their first 15 plus "...", so a 20-character name
		// shows as 18 characters.
		if (displayName.length() > 16) {
			displayName = displayName.substring(0, 15) + "...";
		}
		statusText.setText(displayName + " 登录中");
		timer = new Timer();
		timer.schedule(new LoginTimerTask(this), 2000);
		progressView.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		loginLayout.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	/**
	 * Blocks the background thread until LoginTimerTask has fired, checking the flag every 100 ms
	 * by calling itself; if 2000 ms have already passed, it returns at once.
	 */
	private void waitForTimeout() {
		// 保证动画完整
		if (!timeoutElapsed) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			waitForTimeout();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (!InputValidator.getInstance(context).isNetworkAvailable()) {
				networkOk = false;
				return false;
			}
			
			JSONObject jsonObj = ApiClient.requestJson(context, "https://login.example/interface/", loginParams, "login");
			if (jsonObj.getBoolean("result")) {
				JSONObject innerJson = jsonObj.getJSONObject("data");
				String encodedId = innerJson.getString("id");
				String username = innerJson.getString("username");
				sessionId = innerJson.getString("SESSIONID");
				loginParams.setEncodedAccount(encodedId);
				LYPlatformAnalytics.onUserLogin(username);

				// Same name,password,id layout that AutoRegisterTask writes, using the password
				// sent in the request and the id returned by the server.
				String accountInfo = username + "," + loginParams.getOldPassword() + "," + encodedId;
				new FileStorage(context).writeData(accountInfo, username, "/TorsaRiaLogin", true);
				// The encoded id is also stored as wuid in a separate preferences file,
				// com.torsaria.payname.
				context.getSharedPreferences("com.torsaria.payname", 0).edit().putString("wuid", encodedId)
						.commit();
				// Only the success path waits; failures return at once, and their animations
				// supply the delay.
				waitForTimeout();
				return true;
			} else {
				String errorCode = jsonObj.getString("msg");
				// Any other code leaves errorMessage empty, and onLoginResult then shows the
				// network-error text.
				if ("100".equals(errorCode)) {
					errorMessage = "提交参数错误";
				} else if ("101".equals(errorCode)) {
					errorMessage = "用户名或密码错误";
				}
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onLoginResult(result);
	}

	protected void onLoginResult(Boolean success) {
		// Cancelling first stops the timer thread on every outcome, including failures that never
		// waited on it.
		timer.cancel();
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0).edit();
		// Reset so the next manual login plays its scale-in again.
		editor.putString("comeFromAutoRegist", "no");
		editor.commit();
		try {
			if (networkOk) {
				if (success) {
					progressView.showSuccess();
					statusText.setText(displayName + " 登录成功");
					ScaleAnimation anim1 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f,
							Animation.RELATIVE_TO_SELF, .0f);
					// The 2000 ms start offset keeps the success text visible before the 200 ms
					// shrink, and LoginAnimationListener runs when it ends.
					anim1.setStartOffset(2000);
					anim1.setDuration(200);
					anim1.setFillAfter(true);
					loginLayout.startAnimation(anim1);
					anim1.setAnimationListener(new LoginAnimationListener(this));

				} else {
					progressView.showError();
					if ("".equals(errorMessage)) {
						statusText.setText("网络异常,请检查网络");
					} else {
						statusText.setText("请求服务器异常:[" + errorMessage + "]");
					}
					ScaleAnimation anim1 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f,
							Animation.RELATIVE_TO_SELF, .0f);
					anim1.setDuration(2000);
					anim1.setFillAfter(true);
					loginLayout.startAnimation(anim1);
					anim1.setAnimationListener(new DialogAnimationListener(this));
				}
			} else {
				ScaleAnimation anim1 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f,
						Animation.RELATIVE_TO_SELF, .0f);
				anim1.setDuration(500);
				anim1.setFillAfter(true);
				loginLayout.startAnimation(anim1);
				anim1.setAnimationListener(new ErrorMessageAnimationListener(this));
			}
		} catch (Exception e) {
			// 界面处理出错时直接回调登录结果
			if (loginResultListener != null) {
				loginResultListener.getResult(1, "", "", "");
			}
		}
	}
}
