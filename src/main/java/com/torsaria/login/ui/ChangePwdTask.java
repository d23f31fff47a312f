/*
 * Runs a password change against the server. onPreExecute blocks touches on the float window and
 * shows the progress bar. doInBackground calls requestChange off the UI thread, and onPostExecute
 * passes its result to showResult on the UI thread. On success the new credentials go to the
 * account's file and, for the last-logged-in account, to shared preferences. In every outcome the
 * float window becomes touchable again and its content is replaced with the user bar layout.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;

import org.json.JSONObject;

/** 
 * 修改密码的过程. 
 */
class ChangePwdTask extends
        AsyncTask {
    
     private View contentView;                			//悬浮窗中的容器
     private Context context;                        	//上下文  
     private AccountInfo userAccountInfo;				//需要修改密码的账号信息
     /**
      * Stays empty unless the server returns one of the listed msg codes; showResult treats empty
      * as the cue for the generic network message.
      */
     private String errorMsg = "";
     /**
      * Cleared only when the network check fails, not when the request throws, so exceptions land
      * in the server-error branch of showResult.
      */
     private boolean connectedNetwork = true;
     private ProgressBar progressBar;           		//进度条  
     
    final LoginFloatWindow loginFloatWindow;
    
    ChangePwdTask(LoginFloatWindow loginfloatwindow, Context context, View view, ProgressBar progressBar, AccountInfo accountInfo){
        super();
    	this.loginFloatWindow = loginfloatwindow;
        this.context    = context;
        this.contentView  = view;
        this.progressBar = progressBar;
        this.userAccountInfo = accountInfo;
    }

     /**
      * Returns true only when the response's result field is true. Any exception, including a
      * missing result or msg field, yields false.
      */
     protected Boolean requestChange(Void... params) {
         boolean success;
         try {
             InputValidator inputValidator = InputValidator.getInstance(context);
             if (inputValidator.isNetworkAvailable()) {
                 JSONObject resultJson = ApiClient.requestJson(context, "https://api.example/interface/",userAccountInfo,"modifypwd");
                 if (resultJson.getBoolean("result")) {
                	 success = true;
                	 // Stores one line of account, new password and encoded account joined by
                	 // commas. This is the same layout RegisterTask writes with its returned id.
                	 String userAccountData = userAccountInfo.getAccount() + "," + userAccountInfo.getNewPassword() + "," + userAccountInfo.getEncodedAccount();
                	 FileStorage file = new FileStorage(context);
                	 String accountFileName = userAccountInfo.getAccount();
                	 //将修改的账号信息写入文件
                	 file.writeData(userAccountData, accountFileName, "/TorsaRiaLogin", true);
                } else { 
                	success = false;
                	String errorCode = resultJson.getString("msg");
                	// An unlisted code such as 104 leaves errorMsg empty, so the user sees the
                	// generic network message. For example, msg 102 shows the
                	// original-password-wrong text in brackets.
                	if("100".equals(errorCode)){
						errorMsg = "提交参数错误";
					} else if("101".equals(errorCode)){
						errorMsg = "账号不存在";
					} else if("102".equals(errorCode)){
						errorMsg = "原密码错误";
					} else if("103".equals(errorCode)){
						errorMsg = "修改失败";
					} else if("105".equals(errorCode)){
						errorMsg = "密码不能小于6位大于16位";
					}
				}
            } else {
                connectedNetwork = false;
                success = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

     protected void showResult(Boolean changeResult) {
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        if(connectedNetwork){
        	if (changeResult != null && changeResult) {
            	Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show();
            	SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.torsaria.login", 0);
            	String lastLoginUserName = sharedPreferences.getString("last_login_username", "");
            	
            	// The saved last_login_password is replaced only for the account that last logged
            	// in; a change to any other account leaves these preferences alone.
            	if(userAccountInfo.getAccount().equals(lastLoginUserName)){
            		SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                    sharedPrefsEditor.putString("last_login_username", userAccountInfo.getAccount());
                    sharedPrefsEditor.putString("last_login_password", userAccountInfo.getNewPassword());
                    sharedPrefsEditor.commit();
            	}
            } else {
            	if("".equals(errorMsg)){
            		Toast.makeText(context, "网络异常,请检查网络或重新提交", Toast.LENGTH_SHORT).show();
            	} else {
            		Toast.makeText(context, "请求服务器异常:["+errorMsg+"]", Toast.LENGTH_SHORT).show();
            	}
            }
        } else {
        	Toast.makeText(context, "修改密码失败，请您检查网络连接", Toast.LENGTH_SHORT).show();
        }
        //恢复悬浮窗的触摸
        FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Resets flags to FLAG_NOT_TOUCH_MODAL alone, dropping the FLAG_NOT_TOUCHABLE and
        // FLAG_NOT_FOCUSABLE set in onPreExecute. The flags are set before updateLayout is called
        // so that call sees them.
        FloatWindow.updateLayout();
		ViewGroup view = (ViewGroup)contentView.getParent();
		// A detached contentView has no parent, and then the content swap is skipped.
		if(view != null){
			view.removeAllViews();
			View newContentView = loginFloatWindow.getUserBarLayout(context);
			view.addView(newContentView);
		}
    }

    @Override
    protected Object doInBackground(Object[] aobj) {
        return requestChange((Void[])aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        showResult((Boolean)obj);
    }

    @Override
    protected void onPreExecute() {
        //请求期间悬浮窗不接收触摸
        FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        FloatWindow.updateLayout();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
