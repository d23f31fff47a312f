/*
 * Validates the typed account and password. When they pass, it hands the login to LoginActivity
 * and swaps the float window back to the floating button. The credentials go through shared
 * preferences under the login_10.8_ keys; the intent carries no extras.
 */
package com.torsaria.login.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.dialog.LoginActivity;

class LoginRunnable implements Runnable {
    
	/**
	 * Supplies the panel's input fields, the context, and the layout whose parent is collapsed
	 * after a successful check.
	 */
	final LoginButtonListener listener;
	
	LoginRunnable(LoginButtonListener loginButtonListener)
    {
        super();
        this.listener = loginButtonListener;
    }
   
    @Override
    public void run()
    {
    	
        String account = listener.panel.usernameField.getText().toString();
        String password = listener.panel.passwordField.getText().toString();
        // Checks run in a fixed order and only the first failure is shown. For example, a
        // 4-character account with an empty password reports the empty password, since that check
        // comes before the account length check.
        if(account == null || "".equals(account))
        {
            Toast.makeText(listener.context, "\u8BF7\u9009\u62E9\u8D26\u53F7", Toast.LENGTH_SHORT).show();
        } else
        if(password == null || "".equals(password))
        {
            Toast.makeText(listener.context, "\u8BF7\u8F93\u5165\u5BC6\u7801", Toast.LENGTH_SHORT).show();
        } else
        if(account.length() < 6)
        {
            Toast.makeText(listener.context, "\u8D26\u53F7\u957F\u5EA6\u81F3\u5C116\u4F4D\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165\uFF01", Toast.LENGTH_SHORT).show();
        } else
        if(!InputValidator.getInstance(listener.context).isValidUsername(account))
        {
            Toast.makeText(listener.context, "\u8D26\u53F7\u4E2D\u5305\u542B\u7279\u6B8A\u5B57\u7B26\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165", Toast.LENGTH_SHORT).show();
        } else
        if(account.length() > 30)
        {
            Toast.makeText(listener.context, "\u8D26\u53F7\u957F\u5EA6\u6700\u592730\u4F4D\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165", Toast.LENGTH_SHORT).show();
        } else
        if(password.length() < 6)
        {
            Toast.makeText(listener.context, "\u5BC6\u7801\u957F\u5EA6\u81F3\u5C116\u4F4D\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165\uFF01", Toast.LENGTH_SHORT).show();
        } else
        if(password.length() > 30)
        {
            Toast.makeText(listener.context, "\u5BC6\u7801\u957F\u5EA6\u6700\u592730\u4F4D\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165", Toast.LENGTH_SHORT).show();
        } else
        if(!InputValidator.getInstance(listener.context).isAlphanumeric(password))
        {
            Toast.makeText(listener.context, "\u5BC6\u7801\u53EA\u80FD\u4E3A\u6570\u5B57\u6216\u5B57\u6BCD\uFF0C\u8BF7\u91CD\u65B0\u8F93\u5165", Toast.LENGTH_SHORT).show();
        } else
        {
            // commit writes synchronously, so the values are stored before LoginActivity is
            // started below.
            SharedPreferences sharedpreferences = listener.context.getSharedPreferences("com.torsaria.login", 0);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("isSuspend", true);
            editor.putString("login_10.8_login", "login");
            editor.putString("login_10.8_name", account);
            editor.putString("login_10.8_pwd", password);
            editor.commit();
            Intent intent = new Intent(listener.context, LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context that
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            listener.context.startActivity(intent);
            ViewGroup viewgroup = (ViewGroup)listener.layout.getParent();
            // The form's container is collapsed to zero height and its parent is set to wrap
            // content before the parent's children are cleared.
            viewgroup.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
            if(viewgroup.getParent() != null)
                ((View)viewgroup.getParent()).setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ((LinearLayout)viewgroup.getParent()).removeAllViews();
            FloatWindow.hide();
            // The new button reuses the static FloatingButton.layoutParams position, which is read
            // before addToWindow replaces it. A button must therefore have been placed earlier.
            FloatingButton floatingbutton = new FloatingButton(listener.context);
            floatingbutton.setContent(viewgroup);
            floatingbutton.addToWindow(floatingbutton, LoginFloatWindow.windowManager, com.torsaria.login.ui.FloatingButton.layoutParams.x, com.torsaria.login.ui.FloatingButton.layoutParams.y);
        }
    }
}
