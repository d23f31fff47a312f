/*
 * Checks the account typed into the owner's registration form each time the account field is
 * touched, reading and writing state shared through the LoginFloatWindow owner: its two text
 * fields, enteredAccount, enteredPassword and visibleFlag. Every touch event first copies both
 * field texts into the owner and resets the password field to black. The checks themselves run
 * only on a touch-down while visibleFlag is false.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.torsaria.login.codec.InputValidator;

/**
 * On touch-down, checks the account text and marks the first failing rule in red with a short toast.
 */
class AccountValidateTouchListener implements View.OnTouchListener {

    /**
     * Owner whose registration fields and entered-text fields are read and updated on each touch.
     */
    final LoginFloatWindow owner;

    /**
     * Used both to look up the InputValidator singleton and to show the toasts.
     */
    final Context context;

    AccountValidateTouchListener(LoginFloatWindow loginfloatwindow, Context context) {
        owner = loginfloatwindow;
        this.context = context;
    }

    public boolean onTouch(View view, MotionEvent motionevent) {
        // Both texts are read on every touch event, so enteredAccount and enteredPassword follow the
        // fields.
        owner.enteredAccount = owner.registerAccountField.getText().toString();
        owner.enteredPassword = owner.registerPasswordField.getText().toString();
        // Clears any red left on the password field's text and hint, whatever this touch's action
        // is.
        owner.registerPasswordField.setTextColor(Color.BLACK);
        owner.registerPasswordField.setHintTextColor(Color.BLACK);
        // Same order as RegisterSubmitListener: empty, under 6, isValidUsername, over 30. Only the
        // first failure is reported.
        if (motionevent.getAction() == MotionEvent.ACTION_DOWN && !owner.visibleFlag) {
            // An empty account turns the hint red, because an empty field shows only its hint; the
            // other failures turn the typed text red.
            if (!InputValidator.getInstance(context).isNotEmpty(owner.enteredAccount)) {
                owner.registerAccountField.setHintTextColor(Color.RED);
                Toast.makeText(context, "\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01",
                        Toast.LENGTH_SHORT).show();
            } else if (owner.enteredAccount.length() < 6) {
                owner.registerAccountField.setTextColor(Color.RED);
                Toast.makeText(context, "\u8d26\u53f7\u957f\u5ea6\u81f3\u5c11\u516d\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01",
                        Toast.LENGTH_SHORT).show();
            } else if (!InputValidator.getInstance(context).isValidUsername(owner.enteredAccount)) {
                owner.registerAccountField.setTextColor(Color.RED);
                Toast.makeText(context,
                        "\u8d26\u53f7\u4e2d\u5305\u542b\u7279\u6b8a\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165",
                        Toast.LENGTH_SHORT).show();
            } else if (owner.enteredAccount.length() > 30) {
                // Only reached when the text passes isValidUsername, so a 31-character name with
                // allowed characters is reported here rather than as a special-character error.
                owner.registerAccountField.setTextColor(Color.RED);
                Toast.makeText(context, "\u8d26\u53f7\u957f\u5ea6\u6700\u591a30\u4f4d,\u8bf7\u91cd\u65b0\u8f93\u5165",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // The touch is never consumed, so validation runs alongside the field's normal handling.
        return false;
    }
}
