/*
 * Registers a new account in the background and then continues the login flow. onPreExecute shows
 * the loading view and disables the submit button, and register sends the "regist" request and
 * records the outcome. onRegistered re-enables the button and either starts a LoginTask, opens a
 * LoginDialog or shows an error toast. networkAvailable and errorMessage carry the reasons behind
 * the background result to the main-thread step.
 */
package com.torsaria.login.flow;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.LYPlatformAnalytics;
import com.torsaria.login.LoginResultListener;
import com.torsaria.login.UserConnect;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.dialog.LoginDialog;

import org.json.JSONObject;

public class RegisterTask extends AsyncTask {
   private boolean networkAvailable = true;
   private String errorMessage = "";
   private Dialog dialog;
   private Button submitButton;
   private Context context;
   private AccountInfo registerInfo;
   private LoadingView loadingView;
   private TextView messageText;
   private LinearLayout container;
   private LinearLayout statusContainer;
   private LoginResultListener loginResultListener;

   public RegisterTask(Dialog dialog, Button submitButton, Context context, AccountInfo registerInfo, LoadingView loadingView, TextView message, LinearLayout container, LinearLayout statusContainer, LoginResultListener loginResultListener) {
      this.dialog = dialog;
      this.submitButton = submitButton;
      this.context = context;
      this.registerInfo = registerInfo;
      this.loadingView = loadingView;
      this.messageText = message;
      this.container = container;
      this.statusContainer = statusContainer;
      this.loginResultListener = loginResultListener;
   }

   /**
    * Returns true only when the server's "result" is true, and every other path, including any
    * thrown exception, returns false. Being offline clears networkAvailable, and a known server
    * error code sets errorMessage.
    */
   protected Boolean register(Void... params) {
      try {
         InputValidator validator = InputValidator.getInstance(this.context);
         if(validator.isNetworkAvailable()) {
            JSONObject response = ApiClient.requestJson(this.context, "https://login.example/interface/", this.registerInfo, "regist");
            if(response.getBoolean("result")) {
               JSONObject userInfo = response.getJSONObject("data");
               String userId = userInfo.getString("id");
               // The local record is the account, old password and server id joined by commas. For
               // account "abc", password "123456" and id "42" it is "abc,123456,42", written under
               // "/TorsaRiaLogin" and keyed by the account.
               String record = this.registerInfo.getAccount() + "," + this.registerInfo.getOldPassword() + "," + userId;
               FileStorage storage = new FileStorage(this.context);
               storage.writeData(record, this.registerInfo.getAccount(), "/TorsaRiaLogin", true);
               // Reports the new account to the analytics library.
               LYPlatformAnalytics.onUserRegister(this.registerInfo.getAccount());
               Boolean registered = Boolean.valueOf(true);
               Log.i("LYLog", userId);
               return registered;
            }

            // Unlisted codes leave errorMessage empty, which onRegistered treats as a generic
            // network error.
            String errCode = response.getString("msg");
            if("100".equals(errCode)) {
               this.errorMessage = "提交参数错误";
            } else if("101".equals(errCode)) {
               this.errorMessage = "账号不能小于2位大于12位";
            } else if("103".equals(errCode)) {
               this.errorMessage = "密码不能小于6位大于16位";
            } else if("104".equals(errCode)) {
               this.errorMessage = "该账号已存在";
            } else if("105".equals(errCode)) {
               this.errorMessage = "注册失败";
            } else if("110".equals(errCode)) {
               this.errorMessage = "一个小时内不允许重复注册";
            }
         } else {
            this.networkAvailable = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return Boolean.valueOf(false);
   }

   /**
    * Checks run in order: offline first, then success, then whether a server code was recognised.
    * For example, a "104" response sets errorMessage, so the toast shows it inside brackets. A
    * code such as "999" leaves it empty, and the generic network toast appears instead.
    */
   protected void onRegistered(Boolean success) {
      this.loadingView.setVisibility(View.GONE);
      this.submitButton.setEnabled(true);
      if(this.networkAvailable) {
         if(success != null && success.booleanValue()) {
            Toast.makeText(this.context, "恭喜您，账号注册成功！", Toast.LENGTH_SHORT).show();
            // The dialog is optional, so cancel runs only when one was given and is still showing.
            if(this.dialog != null && this.dialog.isShowing()) {
               this.dialog.cancel();
            }

            // With auto-login enabled, the new credentials go straight into a LoginTask; otherwise
            // the login dialog opens prefilled with them.
            if(UserConnect.getInstance(this.context).getAutoLogin()) {
               LoginTask loginTask = new LoginTask(this.context, this.registerInfo, this.loadingView, this.messageText, this.container, this.statusContainer, this.loginResultListener);
               loginTask.execute(new Void[0]);
            } else {
               LoginDialog loginDialog = new LoginDialog();
               loginDialog.show("", this.context, this.registerInfo.getAccount(), this.registerInfo.getOldPassword(), this.loginResultListener, this.loadingView, this.messageText, this.container, this.statusContainer);
            }
         } else if("".equals(this.errorMessage)) {
            Toast.makeText(this.context, "网络异常,请检查网络或重新登录", Toast.LENGTH_SHORT).show();
         } else {
            Toast.makeText(this.context, "请求服务器异常:[" + this.errorMessage + "]", Toast.LENGTH_SHORT).show();
         }
      } else {
         Toast.makeText(this.context, "注册账号失败，请您检查网络连接", Toast.LENGTH_SHORT).show();
      }

   }

   protected Object doInBackground(Object[] params) {
      return register((Void[])params);
   }

   protected void onPostExecute(Object result) {
      onRegistered((Boolean)result);
   }

   protected void onPreExecute() {
      this.loadingView.setVisibility(View.VISIBLE);
      // The button stays disabled until onRegistered runs, so the form cannot be submitted again
      // mid-request.
      this.submitButton.setEnabled(false);
      super.onPreExecute();
   }
}
