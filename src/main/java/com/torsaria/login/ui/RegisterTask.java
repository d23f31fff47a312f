/*
 * Runs account registration much as ChangePwdTask runs a password change. Touches on the float
 * window are blocked and the progress bar is shown before the request, the request runs in
 * doInBackground, and showResult handles the outcome on the UI thread. A successful registration
 * saves the account line with the server-assigned id and writes both registration and login
 * markers to shared preferences. It then starts LoginActivity and replaces the float window with
 * the floating button. Any failure restores touch input and rebuilds the registration form in
 * place.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.ApiClient;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.dialog.LoginActivity;

import org.json.JSONObject;

/** 
 * 注册过程.
 */
class RegisterTask extends AsyncTask {
	 private View contentView;                			//悬浮窗中的容器
     private Context context;                        	//上下文  
     private AccountInfo userAccountInfo;				//需要注册信息
     /**
      * Empty unless the response carries a listed msg code; showResult treats empty as the cue for
      * the generic network message.
      */
     private String errorMsg = "";						//错误的消息内容
     /**
      * False only when the network check fails; a thrown exception leaves it true.
      */
     private boolean connectedNetwork = true;
     private ProgressBar progressBar;           		//进度条  
     /**
      * Form layout whose parent is collapsed and handed to the new floating button after a
      * successful registration.
      */
     private LinearLayout contentLayout; 				//状态跳转时界面
     final LoginFloatWindow loginFloatWindow;
     
    RegisterTask(LoginFloatWindow loginfloatwindow, Context context, View view, ProgressBar progressBar, AccountInfo accountInfo,LinearLayout layout){
        super();
        this.loginFloatWindow = loginfloatwindow;
        this.context    = context;
        this.contentView  = view;
        this.progressBar = progressBar;
        this.userAccountInfo = accountInfo;
        this.contentLayout = layout;
    }

    /**
     * Returns true only when result is true and data.id is present. success is set after the file
     * write, so any exception up to and including that write returns false.
     */
    protected Boolean requestRegister(Void... params) {
        boolean success;
        try {
            InputValidator inputValidator = InputValidator.getInstance(context);
            if (inputValidator.isNetworkAvailable()) {
                JSONObject resultJson = ApiClient.requestJson(context, "https://api.example/interface/",userAccountInfo,"regist");
                if (resultJson.getBoolean("result")) {
                	JSONObject dataJson = resultJson.getJSONObject("data");
    	    		String encodeUserAccount = dataJson.getString("id");
                	// The line is account, getOldPassword and the returned id joined by commas,
                	// the same account,password,id layout ChangePwdTask writes.
                	String userAccountData = userAccountInfo.getAccount() + "," + userAccountInfo.getOldPassword() + "," + encodeUserAccount;
                	FileStorage file = new FileStorage(context);
                	String accountFileName = userAccountInfo.getAccount();
                	//将注册的账号信息写入文件
                	file.writeData(userAccountData, accountFileName, "/TorsaRiaLogin", true);
                	success = true; 
                } else {
                	success = false; 
        			String errorCode = resultJson.getString("msg");
        			// Unlisted codes such as 102 leave errorMsg empty. For example, msg 104
        			// becomes the account-already-exists text.
        			if("100".equals(errorCode)){
        				errorMsg = "提交参数错误";
        			} else if("101".equals(errorCode)){
        				errorMsg = "账号不能小于2位大于12位";
        			} else if("103".equals(errorCode)){
        				errorMsg = "密码不能小于6位大于16位";
        			} else if("104".equals(errorCode)){
        				errorMsg = "该账号已存在";
        			} else if("105".equals(errorCode)){
        				errorMsg = "注册失败";
        			} else if("110".equals(errorCode)){
        				errorMsg = "一个小时内不允许重复注册";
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
        		if(changeResult != null && changeResult){
        			// The first commit saves the registration markers. The same editor then adds
        			// the login markers, and the second commit writes those too.
        			SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.torsaria.login", 0);  //Preferences文件的名字
        			SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
        			sharedPrefsEditor.putString("toLoginTag", "regist");                     //注册标记，要登录的话，就是login
        			sharedPrefsEditor.putString("new_regist_name", userAccountInfo.getAccount());               //记录注册的账号
        			sharedPrefsEditor.putString("new_regist_pwd", userAccountInfo.getOldPassword());               //记录注册的密码
        			sharedPrefsEditor.commit();
        			
        			// isSuspend and the login_10.8_ keys match what LoginRunnable writes, and
        			// LoginActivity is started with the same flag, so a new account is handed over
        			// like a normal login.
        			sharedPrefsEditor.putBoolean("isSuspend", true);                              //是否悬浮，用此标记判断悬浮窗还是窗体
	            	sharedPrefsEditor.putString("login_10.8_login","login");                     //登录标记
	            	sharedPrefsEditor.putString("login_10.8_name",userAccountInfo.getAccount());               //登录的账号
	            	sharedPrefsEditor.putString("login_10.8_pwd",userAccountInfo.getOldPassword());               //登录的密码
	            	sharedPrefsEditor.commit();
        			
        			Intent intent = new Intent(context, LoginActivity.class);
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			context.startActivity(intent);    
        			ViewGroup view2 = (ViewGroup)contentLayout.getParent();
        			// Same collapse-and-clear order as LoginRunnable: the form's container drops
        			// to zero height and its parent wraps content before that parent's children
        			// are removed.
        			view2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0));
        			if(view2.getParent()!=null){
        				((View)view2.getParent()).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
					}
                   
        			((LinearLayout)view2.getParent()).removeAllViews();
        			FloatWindow.hide();


        			FloatingButton floatingButton = new FloatingButton(context);
        	        floatingButton.setContent(view2);
        	        // Places the new button where the previous one was, using the static position
        	        // read before addToWindow replaces it.
        	        floatingButton.addToWindow(floatingButton, LoginFloatWindow.windowManager, FloatingButton.layoutParams.x, FloatingButton.layoutParams.y);
        		} else {
        			if("".equals(errorMsg)){
        				Toast.makeText(context, "网络异常,请检查网络或重新注册", Toast.LENGTH_SHORT).show();
        			} else {
        				Toast.makeText(context, "请求服务器异常:["+errorMsg+"]", Toast.LENGTH_SHORT).show();
        			}
        			//恢复悬浮窗的触摸
        			FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        			FloatWindow.updateLayout();
        			ViewGroup view = (ViewGroup)contentView.getParent();
        			if(view != null){
        				view.removeAllViews();
        				View newContentView = loginFloatWindow.buildRegisterLayout(context);
        				view.addView(newContentView);
        			}
        		}
            } else {
            	// The request failed while the network was up. An empty errorMsg means an
            	// exception or an unlisted code and is shown as a network error; otherwise the
            	// mapped server message is shown in brackets.
            	Toast.makeText(context, "".equals(errorMsg) ? "网络异常,请检查网络或重新注册" : "请求服务器异常:["+errorMsg+"]", Toast.LENGTH_SHORT).show();
            	//恢复悬浮窗的触摸
                FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                // Drops the FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE set in onPreExecute, so the
                // form can take touches and keyboard focus again.
                FloatWindow.updateLayout();
        		ViewGroup view = (ViewGroup)contentView.getParent();
        		// The old form is replaced with a freshly built registration layout only while
        		// contentView is still attached.
        		if(view != null){
        			view.removeAllViews();
        			View newContentView = loginFloatWindow.buildRegisterLayout(context);
        			view.addView(newContentView);
        		}
            }
        } else {
        	// Without a network the request was never sent, so errorMsg is always empty here.
        	Toast.makeText(context, "注册账号失败，请您检查网络", Toast.LENGTH_SHORT).show();
        	//恢复悬浮窗的触摸
            FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            FloatWindow.updateLayout();
    		ViewGroup view = (ViewGroup)contentView.getParent();
    		if(view != null){
    			view.removeAllViews();
    			View newContentView = loginFloatWindow.buildRegisterLayout(context);
    			view.addView(newContentView);
    		}
        }
    }

    @Override
    protected Object doInBackground(Object[] aobj) {
        return requestRegister((Void[])aobj);
    }

    @Override
    protected void onPostExecute(Object obj) {
        showResult((Boolean)obj);
    }

    @Override
    protected void onPreExecute() {
        //请求期间悬浮窗不接收触摸
        FloatWindow.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Touch and focus stay off the float window until showResult resets the flags, so the form
        // ignores input while the request runs.
        FloatWindow.updateLayout();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
