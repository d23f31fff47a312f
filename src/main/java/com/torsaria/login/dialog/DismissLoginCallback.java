/*
 * Callback that RegisterDialog.show hands to DialogViewFactory.createDialog along with the
 * register view. perform closes the register dialog if it is still showing and clears its
 * loggingIn flag. It then opens a fresh LoginDialog with the listener, session, account view and
 * layouts captured at construction. BackToLoginListener does the same but takes its listener from
 * LoginActivity instead.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.codec.LoadingView;

class DismissLoginCallback implements ActionCallback
{
    final  RegisterDialog dialog;
    final  Context context;
    final  LoginResultListener listener;
    final  LoadingView session;
    final  TextView accountView;
    final  LinearLayout loginLayout;
    final  LinearLayout registerLayout;
    
     DismissLoginCallback( RegisterDialog dialog, Context context, 
                   LoginResultListener listener, LoadingView session, TextView accountView,
                   LinearLayout loginLayout, LinearLayout registerLayout )
    {
        this.dialog = dialog;
        this.context = context;
        this.listener = listener;
        this.session = session;
        this.accountView = accountView;
        this.loginLayout = loginLayout;
        this.registerLayout = registerLayout;
    }

    @Override public void perform()
    {
        if( dialog.dialog != null
                && dialog.dialog.isShowing() )
        {
            dialog.dialog.cancel();
        }
        dialog.loggingIn = false;
        // 点击返回按钮后回到登录界面
        new LoginDialog().show("", context, "", "", listener, session, accountView,
                loginLayout, registerLayout);
    }
    
}
