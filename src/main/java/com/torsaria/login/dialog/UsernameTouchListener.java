/*
 * Password-field touch handler of the register dialog: on each press it checks the username with
 * the same four rules as the submit handler. If they all pass, it starts CheckNameTask for that
 * name. Failures show only a toast, with no shake. Both field texts are copied into the dialog on
 * every touch event, including moves and releases, before the press test.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import com.torsaria.login.codec.InputValidator;
import com.torsaria.login.codec.LoadingView;
import com.torsaria.login.flow.CheckNameTask;

class UsernameTouchListener implements OnTouchListener
{
    final  RegisterDialog dialog;
    final  Context context;
    final  LoadingView session;
    
        UsernameTouchListener( RegisterDialog dialog, Context context,
                               LoadingView session )
    {
        this.dialog = dialog;
        this.context = context;
        this.session = session;
    }
    
    @Override public boolean onTouch( View v, MotionEvent event )
    {
        dialog.username = dialog.usernameEdit.getText()
                .toString();
        dialog.password = dialog.passwordEdit.getText()
                .toString();
        String warning;
        // Only ACTION_DOWN counts, and nothing runs while loggingIn is true.
        if ( event.getAction() == MotionEvent.ACTION_DOWN
                && !dialog.loggingIn )
        {
            if ( !InputValidator.getInstance( context )
                    .isNotEmpty( dialog.username ) )
            {
                warning = "账号不能为空！";
                Toast.makeText( context, warning, Toast.LENGTH_SHORT )
                        .show();
            }
            else if ( dialog.username.length() < 6 )
            {
                warning = "账号长度至少六位，请重新输入！";
                Toast.makeText( context, warning, Toast.LENGTH_SHORT )
                        .show();
            }
            else if ( !InputValidator.getInstance( context )
                    .isValidUsername( dialog.username ) )
            {
                warning = "账号中包含特殊字符，请重新输入";
                Toast.makeText( context, warning, Toast.LENGTH_SHORT )
                        .show();
            }
            else if ( dialog.username.length() > 30 )
            {
                warning = "账号长度最多30位,请重新输入";
                Toast.makeText( context, warning, Toast.LENGTH_SHORT )
                        .show();
            }
            else
            {// 仅当输入不为空、长度合格且字符合规范时才运行检查账号的Task
                // loggingIn is passed by value, so the task cannot change the dialog's flag
                // through this argument.
                new CheckNameTask( context, dialog.username, session,
                        dialog.loggingIn ).execute();
            }
        }
        // Returning false lets the EditText still handle the touch, so it gains focus and places
        // the cursor as usual.
        return false;
    }
}
