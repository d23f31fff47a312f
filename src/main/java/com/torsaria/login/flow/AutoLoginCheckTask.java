/*
 * Runs an automatic-login check off the main thread and picks the next screen from its outcome.
 * onPreExecute marks the session in shared preferences and shows the loading view. doInBackground
 * asks the server through ApiClient with the "byimsi" action, and onPostExecute either opens a
 * LoginDialog or starts an AutoRegisterTask. The networkAvailable flag is the only state carried
 * from the background step to the result step.
 */
package com.torsaria.login.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.dialog.LoginDialog;

import org.json.JSONObject;

public class AutoLoginCheckTask extends AsyncTask {
   private String account = "";
   private String password = "";
   private String userId = "";
   private String message = "";
   private boolean networkAvailable = true;
   private Context context;
   private LoadingView loadingView;
   private TextView messageText;
   private LinearLayout container;
   private LinearLayout statusContainer;
   private LoginResultListener loginResultListener;

   public AutoLoginCheckTask(Context context, LoadingView loadingView, TextView message, LinearLayout container, LinearLayout statusContainer, LoginResultListener loginResultListener) {
      this.context = context;
      this.loadingView = loadingView;
      this.messageText = message;
      this.container = container;
      this.statusContainer = statusContainer;
      this.loginResultListener = loginResultListener;
   }

   /**
    * Returns the server's "result" flag, or false when the device id is empty, the network is down
    * or any step throws. Only the offline case clears networkAvailable, so the caller can tell it
    * apart from the other false results.
    */
   protected Boolean checkAutoLogin(Void... params) {
      String TAG = "TAG";
      try {
         TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
         // Without a device id there is nothing to check against the server
         if("".equals(telephonyManager != null ? telephonyManager.getDeviceId() : "")) {
            return Boolean.valueOf(false);
         }

         InputValidator validator = InputValidator.getInstance(this.context);
         if(validator.isNetworkAvailable()) {
            JSONObject response = ApiClient.requestJson(this.context, "https://login.example/interface/", null, "byimsi");
            // getBoolean throws if "result" is absent, which lands in the catch below and yields
            // false.
            return Boolean.valueOf(response.getBoolean("result"));
         }

         this.networkAvailable = false;
      } catch (Exception e) {
         Log.e(TAG, "Exception=" + e.toString());
      }

      return Boolean.valueOf(false);
   }

   /**
    * A true result opens the login dialog with an empty account and password, while false with the
    * network up starts AutoRegisterTask. For example, a request that throws returns false with
    * networkAvailable still true, so it leads to auto-registration rather than the dialog. When
    * offline, the login dialog always opens.
    */
   protected void onAutoLoginChecked(Boolean openRegist) {
      if(this.networkAvailable) {
         this.loadingView.setVisibility(View.GONE);
         if(openRegist.booleanValue()) {
            LoginDialog loginDialog = new LoginDialog();
            loginDialog.show("login", this.context, "", "", this.loginResultListener, this.loadingView, this.messageText, this.container, this.statusContainer);
         } else {
            AutoRegisterTask registerTask = new AutoRegisterTask(this.context, this.loadingView, this.messageText, this.container, this.statusContainer, this.loginResultListener);
            registerTask.execute(new Void[0]);
         }
      } else {
         LoginDialog loginDialog = new LoginDialog();
         loginDialog.show("login", this.context, "", "", this.loginResultListener, this.loadingView, this.messageText, this.container, this.statusContainer);
      }

   }

   protected Object doInBackground(Object[] params) {
      return checkAutoLogin((Void[])params);
   }

   protected void onPostExecute(Object result) {
      onAutoLoginChecked((Boolean)result);
   }

   protected void onPreExecute() {
      // commit() writes synchronously, so the "comeFromAutoRegist" flag is stored before the
      // background work begins.
      SharedPreferences preference = this.context.getSharedPreferences("com.torsaria.login", 0);
      SharedPreferences.Editor editor = preference.edit();
      editor.putString("comeFromAutoRegist", "yes");
      editor.commit();
      this.loadingView.setVisibility(View.VISIBLE);
      this.statusContainer.setVisibility(View.INVISIBLE);
      super.onPreExecute();
   }
}
