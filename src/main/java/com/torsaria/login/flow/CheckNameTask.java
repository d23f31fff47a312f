/*
 * Asks the server on a background thread whether a user name can be taken and reports the answer
 * in a toast. A true result is shown as the name being free; otherwise the msg code picks the
 * text.
 */
package com.torsaria.login.flow;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检测注册流程
 *
 */
public class CheckNameTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private String username;
	private boolean registered = false;
	private LoadingView progressView;
	private String message = "";

	private boolean networkOk = true;
	private boolean resultHandled;

	public CheckNameTask(Context context, String username, LoadingView progressView, boolean resultHandled) {
		super();
		this.context = context;
		this.username = username;
		this.progressView = progressView;
		this.resultHandled = resultHandled;
	}

	@Override
	protected void onPreExecute() {
		progressView.setVisibility(View.VISIBLE);
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (!InputValidator.getInstance(context).isNetworkAvailable()) {
				networkOk = false;
				return false;
			}

			AccountInfo accountInfo = new AccountInfo();
			accountInfo.setAccount(username);
			JSONObject jsonObj = ApiClient.requestJson(context, "https://login.example/interface/", accountInfo, "checkname");
			// A true result means the name is available, as the toast in onCheckNameResult shows;
			// msg is read only when it is false.
			registered = jsonObj.getBoolean("result");
			if (registered) {
				return true;
			} else {
				message = jsonObj.getString("msg");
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
		onCheckNameResult(result);
	}

	protected void onCheckNameResult(Boolean success) {
		progressView.setVisibility(View.GONE);
		if (networkOk) {
			if (success) {
				resultHandled = true;
				Toast.makeText(context, "账号未被注册，可以使用", Toast.LENGTH_SHORT).show();
			} else {
				resultHandled = true;
				// Here 101 means the account exists, unlike in AutoRegisterTask, where it is a
				// length error. An exception leaves message empty and networkOk true, so it lands
				// on the generic failure toast.
				if ("100".equals(message)) {
					Toast.makeText(context, "提交参数错误", Toast.LENGTH_SHORT).show();
				} else if ("101".equals(message)) {
					Toast.makeText(context, "账号已存在，请重新输入", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "检测账号失败", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			// Only the network check clears networkOk, and the progress view is already hidden
			// above.
			Toast.makeText(context, "检测账号失败，请您检查网络连接", Toast.LENGTH_SHORT).show();
		}
	}
}
