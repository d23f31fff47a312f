/*
 * Submit handler of the register dialog: copies both field texts into the dialog, checks them
 * against a fixed order of rules, and either reports the first broken rule or starts RegisterTask.
 * A failing check shakes the offending field and shows a short toast. Only one message appears per
 * tap because the checks form a single if-else chain. The constructor's arguments are only stored
 * and handed to RegisterTask together with the dialog's own Dialog.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaria.login.LoginResultListener;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.flow.RegisterTask;

class RegisterSubmitListener implements OnClickListener 
{
    final  RegisterDialog registerDialog;
    final  Context context;
    final  Button button;
    final  LoadingView session;
    final  TextView accountView;
    final  LinearLayout loginLayout;
    final  LinearLayout registerLayout;
    final  LoginResultListener listener;
    
     RegisterSubmitListener( RegisterDialog registerDialog, Context context, Button button,
                                  LoadingView session, TextView accountView,
                                  LinearLayout loginLayout, LinearLayout registerLayout,
                                  LoginResultListener listener )
    {
        this.registerDialog = registerDialog;
        this.context = context;
        this.button = button;
        this.session = session;
        this.accountView = accountView;
        this.loginLayout = loginLayout;
        this.registerLayout = registerLayout;
        this.listener = listener;
    }
    

    @Override public void onClick( View v )
    {
        // Moves the view 10 px along x. With CycleInterpolator(10) over 1000 ms it swings back and
        // forth ten times, about one cycle every 100 ms, then returns to its start.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                0, 10, 0, 0 );
        translateAnimation.setDuration( 1000 );
        translateAnimation.setInterpolator(
                new CycleInterpolator( 10 ) );
        String warning;
        // Re-read on every tap, replacing whatever UsernameTouchListener last stored.
        registerDialog.username = registerDialog.usernameEdit.getText().toString();
        registerDialog.password = registerDialog.passwordEdit.getText().toString();
        // Username checks run in order: empty, shorter than 6, the character check, then longer
        // than 30. A 3-letter name is reported as too short, and a 31-character name reaches the
        // length limit only if isValidUsername accepts it.
        if ( !InputValidator.getInstance( context ).isNotEmpty(
                registerDialog.username ) )
        {
        	registerDialog.usernameEdit.startAnimation( translateAnimation );
            warning = "账号不能为空！";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( registerDialog.username.length() < 6 )
        {
        	registerDialog.usernameEdit.startAnimation( translateAnimation );
            warning = "账号长度至少6位，请重新输入！";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( !InputValidator.getInstance( context ).isValidUsername(
                registerDialog.username ) )
        {
        	registerDialog.usernameEdit.startAnimation( translateAnimation );
            warning = "账号中包含特殊字符，请重新输入";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( registerDialog.username.length() > 30 )
        {
	        	registerDialog.usernameEdit.startAnimation( translateAnimation );
            warning = "账号长度最多30位,请重新输入";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( !InputValidator.getInstance( context ).isNotEmpty(
                registerDialog.password ) )
        {
	        	// Reached only after the username passes all four of its checks.
	        	registerDialog.passwordEdit.startAnimation( translateAnimation );
            warning = "密码不能为空！";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( registerDialog.password.length() < 6 )
        {
	        	// A 5-character password stops here; one of 6 to 30 characters must still pass
	        	// isAlphanumeric.
	        	registerDialog.passwordEdit.startAnimation( translateAnimation );
            warning = "密码长度至少6位，请重新输入！";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( registerDialog.password.length() > 30 )
        {
        	registerDialog.passwordEdit.startAnimation( translateAnimation );
            warning = "密码长度最多30位，请重新输入";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else if ( !InputValidator.getInstance( context ).isAlphanumeric(
                registerDialog.password ) )
        {
        	// Length limits are checked before the character rule, so an over-long password
        	// containing symbols is reported as too long.
        	registerDialog.passwordEdit.startAnimation( translateAnimation );
            warning = "密码只能为数字或字母，请重新输入";
            Toast.makeText( context, warning, Toast.LENGTH_SHORT ).show();
        }
        else
        {
            // The password goes in through setOldPassword. RegisterTask receives this account info
            // with the dialog, the submit button, the session, account view, layouts and result
            // listener.
            AccountInfo info = new AccountInfo();
            info.setAccount( registerDialog.username );
            info.setOldPassword( registerDialog.password );
            new RegisterTask( registerDialog.dialog, button, context, info,
                    session, accountView, loginLayout,
                    registerLayout, listener ).execute( new Void[0] );
        }
    }
}
