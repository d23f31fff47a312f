/*
 * Requests an automatically generated account on a background thread and saves its name, password
 * and id to preferences and to a file. It then hands them to LoginTask to log in. onPreExecute
 * sets a preferences flag so LoginTask skips its own opening animation. A server refusal or an
 * exception opens RegisterDialog for manual registration; a missing network instead shows an error
 * and shrinks the layout before the same dialog appears.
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
import com.torsaria.login.dialog.RegisterDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自动注册流程
 *
 */
public class AutoRegisterTask extends AsyncTask<Void, Void, Boolean> {
	private String username = "";
	private String password = "";
	private String userId = "";
	private String errorMessage = "";
	/**
	 * Set false only by the network check; exceptions and server refusals keep it true, so they
	 * take the RegisterDialog path and not the network-error path.
	 */
	private boolean networkOk = true;
	LoadingView progressView;
	LinearLayout loginButtonLayout;
	LinearLayout animatedLayout;
	Context context;
	LoginResultListener loginResultListener;
	TextView statusText;

	public AutoRegisterTask(Context context, LoadingView progressView, TextView statusText, LinearLayout loginButtonLayout,
			LinearLayout animatedLayout, LoginResultListener loginResultListener) {
		super();
		this.context = context;
		this.progressView = progressView;
		this.statusText = statusText;
		this.loginButtonLayout = loginButtonLayout;
		this.animatedLayout = animatedLayout;
		this.loginResultListener = loginResultListener;
	}
	
	@Override
	protected void onPreExecute() {
		SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0).edit();
		// LoginTask reads this flag to skip its scale-in, because the layout is already animated
		// here, and resets it to no when it finishes.
		editor.putString("comeFromAutoRegist", "yes");
		editor.commit();

		// Grows the layout from zero to full size over 500 ms, pivoting on its horizontal centre
		// at the top edge.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .0f);
		scaleAnimation.setDuration(500);
		animatedLayout.startAnimation(scaleAnimation);
		progressView.setVisibility(View.VISIBLE);
		statusText.setText("账号自动注册中，请稍后......");
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (!InputValidator.getInstance(context).isNetworkAvailable()) {
				networkOk = false;
				return false;
			}
			
			JSONObject jsonObj = ApiClient.requestJson(context, "https://login.example/interface/", null, "auto");
			if (jsonObj.getBoolean("result")) {
				JSONObject innerJson = jsonObj.getJSONObject("data");
				this.username = innerJson.getString("username");
				this.password = innerJson.getString("password");
				this.userId = innerJson.getString("id");
				LYPlatformAnalytics.onUserRegister(username);

				SharedPreferences.Editor editor = context.getSharedPreferences("com.torsaria.login", 0).edit();
				editor.putString("auto_username", username);
				editor.putString("auto_password", password);
				editor.putString("auto_userid", userId);
				editor.commit();

				// Comma-joined as name,password,id and written under /TorsaRiaLogin alongside the
				// preferences copy.
				String accountInfo = this.username + "," + this.password + "," + this.userId;
				new FileStorage(context).writeData(accountInfo, this.username, "/TorsaRiaLogin", true);
				return true;
			} else {
				String errorCode = jsonObj.getString("msg");
				// Codes outside this list leave errorMessage empty.
				if ("100".equals(errorCode)) {
					errorMessage = "提交参数错误";
				} else if ("101".equals(errorCode)) {
					errorMessage = "账号不能小于2位大于12位";
				} else if ("103".equals(errorCode)) {
					errorMessage = "密码不能小于6位大于16位";
				} else if ("104".equals(errorCode)) {
					errorMessage = "该账号已存在";
				} else if ("105".equals(errorCode)) {
					errorMessage = "注册失败";
				} else if ("110".equals(errorCode)) {
					errorMessage = "一个小时内不允许重复注册";
				}
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onAutoRegisterResult(result);
	}

	protected void onAutoRegisterResult(Boolean success) {
		if (networkOk) {
			progressView.setVisibility(View.GONE);
			// The null check guards the unboxing; doInBackground itself always returns a non-null
			// value.
			if (success != null && success) {
				AccountInfo accountInfo = new AccountInfo();
				accountInfo.setAccount(username);
				accountInfo.setOldPassword(password);
				// By its constructor order, LoginTask receives loginButtonLayout as its
				// progressLayout and animatedLayout as its loginLayout.
				LoginTask task = new LoginTask(context, accountInfo, progressView, statusText,
						loginButtonLayout, animatedLayout, loginResultListener);
				task.execute();
			} else {
				statusText.setText("注册账号失败，请您手动注册");
				loginButtonLayout.setVisibility(View.GONE);
				new RegisterDialog().show("main_login", context, loginResultListener, progressView, statusText,
						loginButtonLayout, animatedLayout);
			}
		} else {
			progressView.showError();
			statusText.setText("注册账号失败，请您检查网络连接");
			// Shrinks the layout to nothing over 3000 ms and keeps it hidden with fill-after;
			// AutoRegisterAnimationListener then opens the register dialog.
			ScaleAnimation anim1 = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .0f);
			anim1.setDuration(3000);
			anim1.setFillAfter(true);
			animatedLayout.startAnimation(anim1);
			anim1.setAnimationListener(new AutoRegisterAnimationListener(this));
		}
	}
}
