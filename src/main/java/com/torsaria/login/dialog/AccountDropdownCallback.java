/*
 * Toggles the account history dropdown under the login dialog's account field. Each call re-reads
 * the stored account names, and when there are none a short toast says no users are available. The
 * popup is built once through showAccountPopup and afterwards is only shown or dismissed, because
 * this callback never rebuilds it.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.widget.Toast;

import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.codec.FileStorage;

import java.util.List;

/**
 * 
 *类描述：账号下拉框动作回调
 */
class AccountDropdownCallback implements ActionCallback {
	final LoginDialog builder;
	final Context context;

	AccountDropdownCallback(LoginDialog builder,Context context) {
		this.builder = builder;
		this.context = context;
	}

	public void perform() {
		List<String> accountsList = null;
		//加载登陆列表。
		FileStorage storage = new FileStorage(context);
		String appFilesPath = storage.getAppFilesPath();
		FileStorage storage2 = new FileStorage(context);
		accountsList = storage2.listNames(appFilesPath);
		
		if ( null != builder.popup && accountsList.size()>0) {
			if (!builder.popup.isShowing())
				builder.popup.showAsDropDown(builder.accountField);//列表在账号框下方显示
			else
				builder.popup.dismiss();//如果列表在显示则消失
		}else{
			if(accountsList.size()>0){
				builder.showAccountPopup(context, accountsList, builder.accountField, builder.passwordField);//生成账号历史列表
				
				// A freshly built popup is not showing yet, so the first tap shows it.
				if (!builder.popup.isShowing())
					builder.popup.showAsDropDown(builder.accountField);//列表在账号框下方显示
				else
					builder.popup.dismiss();//如果列表在显示则消失
			}else{
				Toast.makeText(context, "您好，暂时没有用户供您选择", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
