/*
 * Back-button handler of the register dialog: it closes that dialog if it is still showing, clears
 * its loggingIn flag and opens a new LoginDialog.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.codec.LoadingView;

class BackToLoginListener implements OnClickListener
{
    final  RegisterDialog dialog;
    final  Context context;
    final  LoadingView session;
    final  TextView accountView;
    final  LinearLayout loginLayout;
    final  LinearLayout registerLayout;
    
     BackToLoginListener( RegisterDialog dialog, Context context,
                LoadingView session, TextView accountView, LinearLayout loginLayout,
                LinearLayout registerLayout)
    {
        this.dialog = dialog;
        this.context = context;
        this.session = session;
        this.accountView = accountView;
        this.loginLayout = loginLayout;
        this.registerLayout = registerLayout;
    }

    @Override public void onClick( View v )
    {
        if ( dialog.dialog != null && dialog.dialog.isShowing() )
        {
            dialog.dialog.cancel();
        }
        // Clears the flag that UsernameTouchListener checks. The LoginDialog that follows takes
        // its listener from LoginActivity.getLoginResultListener(), not from a captured field as
        // DismissLoginCallback does.
        dialog.loggingIn = false;
        // 点击返回按钮后回到登录界面
        new LoginDialog().show( "", context, "", "", LoginActivity.getLoginResultListener(),
                session, accountView, loginLayout, registerLayout );
    }
}
