/*
 * Backs out of the register dialog. perform closes the RegisterDialog's inner dialog, clears its
 * loggingIn flag, then builds a fresh LoginDialog from the context, session and views captured at
 * construction.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.codec.ActionCallback;
import com.torsaria.login.codec.LoadingView;

/**
 * Same steps as DismissLoginCallback, except the new LoginDialog gets
 * LoginActivity.getLoginResultListener() instead of a captured listener. Used by the title view.
 */
class RegisterTitleBackCallback implements ActionCallback
{
    /**
     * dialog is read for its inner dialog and written for loggingIn. The other fields are only
     * forwarded to LoginDialog.show.
     */
    final  RegisterDialog dialog;
    final  Context context;
    final  LoadingView session;
    final  TextView accountView;
    final  LinearLayout loginLayout;
    final  LinearLayout registerLayout;
    
    
    RegisterTitleBackCallback( RegisterDialog dialog, Context context,
                           LoadingView session, TextView accountView,
                           LinearLayout loginLayout, LinearLayout registerLayout )
    {
        this.dialog = dialog;
        this.context = context;
        this.session = session;
        this.accountView = accountView;
        this.loginLayout = loginLayout;
        this.registerLayout = registerLayout;
    }

    @Override public void perform()
    {
        // The cancel is skipped when the inner dialog is null or already hidden, and the login
        // dialog opens either way.
        if( dialog.dialog != null
                && dialog.dialog.isShowing() )
        {
            dialog.dialog.cancel();
        }
        // Cleared before leaving, as UsernameWatcher does on an edit, so the flag does not carry
        // over into a later use of this RegisterDialog.
        dialog.loggingIn = false;
        // 点击返回按钮后回到登录界面
        new LoginDialog().show("", context, "", "", LoginActivity.getLoginResultListener(), session, accountView,
                loginLayout, registerLayout);
    }
    
}
