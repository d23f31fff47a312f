/*
 * Hosts the login flow in a full-screen activity. onCreate builds a root layout that holds a
 * hidden loading view, a hidden notice box and a bottom notice bar. onResume then hands those same
 * views to LoginTask, LoginDialog or AutoLoginCheckTask. Before choosing, onResume moves accounts
 * from the old database into FileStorage and deletes the database, then branches on the stored
 * suspend flag, the stored account names, the last logged-in user and the auto-login setting. The
 * static lastDialog and resultListener are shared across instances: LoginDialog.show registers its
 * dialog in lastDialog so that the back key and onPause here can cancel it.
 */
package com.torsaria.login.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaria.base.TorsariaConnect;
import com.torsaria.login.LoginResultListener;
import com.torsaria.login.UserConnect;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.codec.LoginInfoDb;
import com.torsaria.login.flow.AutoLoginCheckTask;
import com.torsaria.login.flow.LoginTask;

import java.util.List;

/**
 * 弹出登录框类，可根据自动登录、有无历史用户等情况显示不同登录界面
 * 
 */
public class LoginActivity extends Activity{
	private LoadingView loginView;
	private	LinearLayout noticeLayout;
	private	TextView noticeText;
	private	LinearLayout bottomLayout;
	
	/**
	 * Set by LoginDialog.show. Being static, it outlives a single activity instance, and onKeyDown
	 * and onPause cancel it whenever it is still showing.
	 */
	private static Dialog lastDialog = null;
	private Context context;
	/**
	 * Set from outside through setLoginResultListener and passed unchanged to every task and
	 * dialog started in onResume; it stays null if never set.
	 */
	private static LoginResultListener resultListener = null;
	
	public static Dialog getLastDialog() {
		return lastDialog;
	}
	public static LoginResultListener getLoginResultListener() {
		return resultListener;
	}
	public static void setLastDialog(Dialog lastDialog) {
		LoginActivity.lastDialog = lastDialog;
	}
	public static void setLoginResultListener(
			LoginResultListener loginResultListener) {
		LoginActivity.resultListener = loginResultListener;
	}
	
	/**
	 * 创建最底层容器
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		//窗口无标题
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        //窗口无状态栏
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 视窗主布局
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
        
		// 根据屏幕方向设置不同背景
		int mode = InputValidator.getInstance(context).getOrientation(context);
		// Mode 2 selects the landscape background; mode 1 and any other value fall back to the
		// portrait one. Drawables are looked up by name at run time.
		if (1 == mode) {
			relativeLayout.setBackgroundResource(this.getResources().getIdentifier("wplogin_login_portrait_bg", "drawable", this.getPackageName()));
		} else if (2 == mode) {
			relativeLayout.setBackgroundResource(this.getResources().getIdentifier("wplogin_login_landscape_bg", "drawable", this.getPackageName()));
		}else {
			relativeLayout.setBackgroundResource(this.getResources().getIdentifier("wplogin_login_portrait_bg", "drawable", this.getPackageName()));
		}
        //主功能布局
		loginView = new LoadingView(context);
		// Starts hidden and centred; onResume hands this same instance to the login task, dialog
		// or check task.
		loginView.setId(2321);
		loginView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams logoL = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		logoL.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(loginView, logoL);
		
		//提醒窗口
		RelativeLayout.LayoutParams noticeLP = new RelativeLayout.LayoutParams(loginView.getFrameWidth(), loginView.getFrameWidth());
		// The notice box is a square whose side equals the loading view's frame width, centred in
		// the root just like the loading view.
		noticeLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		noticeLayout = new LinearLayout(this);
		// The id must be set before bottomLayout's rule reads it, because RelativeLayout.BELOW
		// positions by view id.
		noticeLayout.setId(10000);
		noticeLayout.setGravity(Gravity.CENTER);
		noticeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		ImageView noticeImg = new ImageView(this);
		noticeImg.setBackgroundResource(context.getResources().getIdentifier("wplogin_window_small_bg", "drawable", context.getPackageName()));
		noticeImg.setVisibility(View.GONE);
		noticeLayout.addView(noticeImg);
		noticeLayout.setVisibility(View.GONE);
		relativeLayout.addView(noticeLayout,noticeLP);
		
		//中转提示信息
		bottomLayout = new LinearLayout(this);
		bottomLayout.setGravity(Gravity.CENTER);
		bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		bottomLayout.setBackgroundResource(this.getResources().getIdentifier("wplogin_login_bottom_notice_bg", "drawable", this.getPackageName()));
		noticeText = new TextView(context);
		noticeText.setTextColor(Color.WHITE);
		bottomLayout.addView(noticeText);
		RelativeLayout.LayoutParams bottomLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Places the bottom notice bar directly under the notice box, centred horizontally.
		bottomLayoutLP.addRule(RelativeLayout.BELOW, noticeLayout.getId());
		bottomLayoutLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		relativeLayout.addView(bottomLayout,bottomLayoutLP);
		
		this.setContentView(relativeLayout);
		
	}
	/**
	 * 返回键：关闭对话框并结束Activity
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // On back key down this cancels any showing login dialog and finishes the activity. It
	    // returns false for every key, so the event is always reported as not handled.
	    if (keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
	    	if (lastDialog != null && lastDialog.isShowing()) {
	    		lastDialog.cancel();
				
			}
	    	
	    	finish();
	    }
	    return false;
	}
	
	/**
	 * Activity暂停，关闭所有对话框
	 */
	protected void onPause() {
		
		if(lastDialog != null && lastDialog.isShowing()){
			lastDialog.cancel();
		}
		
		// Mode 0 opens the private preferences file that onResume and LoginDialog also read.
		// commit() writes synchronously, so the cleared suspend flag is stored before the activity
		// pauses.
		SharedPreferences users = context.getSharedPreferences("com.torsaria.login", 0);
		SharedPreferences.Editor edits = users.edit();
		edits.putBoolean("isSuspend", false);
		edits.putString("login_10.8_login", "");
		edits.commit();
		// A non-empty className preference triggers closing the floating window; a missing key
		// reads as empty and skips the call.
		if(!"".equals(users.getString("className", ""))){
			TorsariaConnect.getInstance(this).closeFloatWindow(this);
		}
		super.onPause();
	}
	
	protected void onResume() {
		
		// Read once, before the database migration; the auto-login branches below use this value.
		boolean isAutoLogin = UserConnect.getInstance(context).getAutoLogin();
		
		LoginInfoDb loginInfoDb = new LoginInfoDb(context);
		//判断数据库是否存在
		if (loginInfoDb.openDatabase()) {
			List<AccountInfo> loginUsers = loginInfoDb.loadUsers();
			Log.e("TAG", loginUsers.size()+"----");
			for (AccountInfo tempAccountInfo : loginUsers) {
				String str = tempAccountInfo.getAccount() + ","
				+ tempAccountInfo.getOldPassword() + ","
				+ tempAccountInfo.getEncodedAccount();
				Log.e("trans", tempAccountInfo.getAccount());
				new FileStorage(context).writeData(str, tempAccountInfo.getAccount(), "/TorsaRiaLogin", true);
			}
			//先存储后删除
			try {
				LoginInfoDb.deleteRecursive(LoginInfoDb.dbFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//同步存储文件
		FileStorage storage = new FileStorage(this);
		storage.syncStorage();
		
		//是否为挂起状态
		SharedPreferences sharedPer = context.getSharedPreferences("com.torsaria.login", 0);
		// onPause always stores false here, so the suspended branch runs only if the flag is true
		// when resume begins. That branch logs in with the name and password saved under the
		// login_10.8 keys.
		boolean isFlag = sharedPer.getBoolean("isSuspend", false);
		if(!isFlag){
			
			FileStorage fileStorage = new FileStorage(this);
			String path = fileStorage.getAppFilesPath();
			// The stored account names drive the branch: with none, AutoLoginCheckTask runs;
			// otherwise the last logged-in user and the auto-login setting choose between
			// LoginTask and LoginDialog.
			List<String> fileNames = fileStorage.listNames(path);
			
			//存在往期用户，创建登录窗口
			if (fileNames.size() > 0) {
				
				/**获取最近登录用户的信息**/
				SharedPreferences users = getSharedPreferences("com.torsaria.login", 0);
				String username = users.getString("last_login_username", "");
				String password = users.getString("last_login_password", "");
				FileStorage storage1 = new FileStorage(this);
				// The password is read by the last user's name even when that name is empty. The
				// empty-name manual branch still passes it on, but buildLoginView ignores the
				// password when the account argument is empty.
				String lastOldPass = storage1.readPassword(username);
				
				/**不是第一登录**/
				if (!"".equals(username)) {
					
					//自动登录，显示进度框状态，隐藏对话框，开启后台登录任务
					if (isAutoLogin) {
						AccountInfo accountInfo = new AccountInfo();
						accountInfo.setAccount(username);
						accountInfo.setOldPassword(lastOldPass);
						new LoginTask(context, accountInfo, loginView, noticeText, noticeLayout, bottomLayout, getLoginResultListener()).execute();
						
					}else {
						//手动登录，将最后登陆用户显示在登录框
						bottomLayout.setVisibility(View.GONE);
						new LoginDialog().show("login",this,username, lastOldPass,getLoginResultListener(),loginView, noticeText, noticeLayout, bottomLayout);
						
					}

					/**第一登录，系统列表存在曾经登录用户**/
				}else {
					
					//自动登录，拿固定顺位的用户。显示进度框状态，隐藏对话框，开启后台登录任务
					if (isAutoLogin) {
						// With no remembered last user, auto-login takes the last entry of the
						// stored list; for example, names [a, b, c] log in as c.
						String autoName = fileNames.get(fileNames.size() - 1);
						FileStorage storage2 = new FileStorage(context);
						String oldpass = storage2.readPassword(autoName);
						AccountInfo accountInfo = new AccountInfo();
						accountInfo.setAccount(autoName);
						accountInfo.setOldPassword(oldpass);
						new LoginTask(context, accountInfo, loginView, noticeText, noticeLayout, bottomLayout, getLoginResultListener()).execute();
					
					}else {
						//手动登录，显示登录框
						bottomLayout.setVisibility(View.GONE);
						// username is empty here, and so is the preference it came from.
						// buildLoginView therefore falls through to the last stored name and reads
						// that name's password itself.
						new LoginDialog().show("login",this,username, lastOldPass,getLoginResultListener(),loginView,noticeText, noticeLayout, bottomLayout);
						
					}
				}
					
					//不存在往期用户
			} else {
				//无登录用户，开启自动登录检测任务
				bottomLayout.setVisibility(View.GONE);
				// Runs only when FileStorage lists no accounts; as in the manual dialog branches,
				// the bottom bar is hidden first.
				new AutoLoginCheckTask(context, loginView, noticeText, noticeLayout, bottomLayout, getLoginResultListener()).execute(new Void[0]);
				
			}
		}else{
			SharedPreferences sharePer11 = getSharedPreferences("com.torsaria.login", 0);
			String name = sharePer11.getString("login_10.8_name", "");
			String pwd = sharePer11.getString("login_10.8_pwd", "");
			AccountInfo acc = new AccountInfo();
			acc.setAccount(name);
			acc.setOldPassword(pwd);
			new LoginTask(context, acc, loginView, noticeText, noticeLayout, bottomLayout, getLoginResultListener()).execute();
		}
		
		
		super.onResume();
	}

}
