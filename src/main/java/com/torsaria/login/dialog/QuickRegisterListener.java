/*
 * Cancels the login dialog before building the register one so the two are not shown at once; the
 * check covers a dialog that was never created or is already gone. RegisterDialog.show then
 * records its own dialog with LoginActivity. The listener passed along is the one
 * RegisterSubmitListener hands to RegisterTask after a valid submission.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.LoadingView;

/**
 * Click handler that swaps the login dialog for a RegisterDialog of type "quick_login", passing on
 * the same listener, session, account view and layouts.
 */
class QuickRegisterListener implements OnClickListener
{
    final  LoginDialog action;
    final  Context context;
    final  LoginResultListener listener;
    final  LoadingView session;
    final  TextView accountView;
    final  LinearLayout loginLayout;
    final  LinearLayout registerLayout;
    
    QuickRegisterListener( LoginDialog action,  Context context,
                        LoginResultListener listener, LoadingView session, 
                        TextView accountView, LinearLayout loginLayout,
                        LinearLayout registerLayout )
    {
         this.action = action;
         this.context = context;
         this.listener = listener;
         this.session = session;
         this.accountView = accountView;
         this.loginLayout = loginLayout;
         this.registerLayout = registerLayout;
    }
    
    @Override public void onClick( View v )
    {
        if( action.dialog != null && action.dialog.isShowing() )
        {
            action.dialog.cancel();
        }
        RegisterDialog registerDialog = new RegisterDialog();
        // The type string travels on into RegisterDialog.createView.
        registerDialog.show( "quick_login", context, listener, session, accountView, loginLayout, registerLayout );
    }
}
