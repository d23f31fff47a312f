/*
 * onClick reads both register fields and runs the account checks, then the password checks. On the
 * first failure it shakes that field, marks it red and shows a Toast. Only when every check passes
 * are both fields reset to black and an AccountInfo handed to RegisterTask. The register watchers
 * undo the red text as soon as the user types.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.InputValidator;

/**
 * Checks the account, then the password, and stops at the first failure. On success it starts
 * RegisterTask.
 */
class RegisterSubmitListener implements View.OnClickListener {

    /**
     * owner supplies the two fields and receives the entered values. layout and progressBar are
     * only passed on to RegisterTask.
     */
    final LoginFloatWindow owner;
    final Context context;
    final LinearLayout layout;
    final ProgressBar progressBar;

    RegisterSubmitListener(LoginFloatWindow loginfloatwindow, Context context, LinearLayout linearlayout, ProgressBar progressbar) {
        owner = loginfloatwindow;
        this.context = context;
        layout = linearlayout;
        progressBar = progressbar;
    }

    public void onClick(View view) {
        // 输入不合法时抖动提示
        TranslateAnimation animation = new TranslateAnimation(0.0F, 10F, 0.0F, 0.0F);
        animation.setDuration(1000L);
        animation.setInterpolator(new CycleInterpolator(10F));

        // The fields are read again here rather than relying on the watchers, so the values
        // checked are exactly what is on screen.
        owner.enteredAccount = owner.registerAccountField.getText().toString();
        owner.enteredPassword = owner.registerPasswordField.getText().toString();
        // Account rules are non-empty, 6 to 30 chars inclusive, and isValidUsername. Length 30
        // passes and 31 fails.
        if (!InputValidator.getInstance(context).isNotEmpty(owner.enteredAccount)) {
            owner.registerAccountField.startAnimation(animation);
            // An empty field has no text to colour, so its hint turns red instead.
            owner.registerAccountField.setHintTextColor(Color.RED);
            Toast.makeText(context, "\u8d26\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, a 5-character account stops here, while a 6-character one goes on to the
        // character check.
        if (owner.enteredAccount.length() < 6) {
            owner.registerAccountField.startAnimation(animation);
            owner.registerAccountField.setTextColor(Color.RED);
            Toast.makeText(context, "\u8d26\u53f7\u957f\u5ea6\u81f3\u5c116\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        // The character check runs before the max-length check, so a long account with bad
        // characters reports the characters.
        if (!InputValidator.getInstance(context).isValidUsername(owner.enteredAccount)) {
            owner.registerAccountField.startAnimation(animation);
            owner.registerAccountField.setTextColor(Color.RED);
            Toast.makeText(context, "\u8d26\u53f7\u4e2d\u5305\u542b\u7279\u6b8a\u5b57\u7b26\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only reached by accounts that already passed isValidUsername.
        if (owner.enteredAccount.length() > 30) {
            owner.registerAccountField.startAnimation(animation);
            owner.registerAccountField.setTextColor(Color.RED);
            Toast.makeText(context, "\u8d26\u53f7\u957f\u5ea6\u6700\u591a30\u4f4d,\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
            return;
        }
        // Password rules are non-empty, 6 to 30 chars, and isAlphanumeric, checked in that
        // order.
        if (!InputValidator.getInstance(context).isNotEmpty(owner.enteredPassword)) {
            owner.registerPasswordField.startAnimation(animation);
            owner.registerPasswordField.setHintTextColor(Color.RED);
            Toast.makeText(context, "\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        // Same lower bound as the account: 5 characters fail and 6 pass.
        if (owner.enteredPassword.length() < 6) {
            owner.registerPasswordField.startAnimation(animation);
            owner.registerPasswordField.setTextColor(Color.RED);
            Toast.makeText(context, "\u5bc6\u7801\u957f\u5ea6\u81f3\u5c116\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01", Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike the account, a 31-character password is rejected here before the character check,
        // so an over-long password with symbols reports its length.
        if (owner.enteredPassword.length() > 30) {
            owner.registerPasswordField.startAnimation(animation);
            owner.registerPasswordField.setTextColor(Color.RED);
            Toast.makeText(context, "\u5bc6\u7801\u957f\u5ea6\u6700\u591a30\u4f4d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!InputValidator.getInstance(context).isAlphanumeric(owner.enteredPassword)) {
            owner.registerPasswordField.startAnimation(animation);
            owner.registerPasswordField.setTextColor(Color.RED);
            Toast.makeText(context, "\u5bc6\u7801\u53ea\u80fd\u4e3a\u6570\u5b57\u6216\u5b57\u6bcd\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Clears red marks left by earlier failed attempts before submitting.
            owner.registerAccountField.setTextColor(Color.BLACK);
            owner.registerPasswordField.setTextColor(Color.BLACK);
        }
        // Built only after every check has passed.
        AccountInfo accountInfo = new AccountInfo();
        // Only the account and the entered password are set on it.
        accountInfo.setAccount(owner.enteredAccount);
        // The entered password is passed through setOldPassword.
        accountInfo.setOldPassword(owner.enteredPassword);
        (new RegisterTask(owner, context, layout, progressBar, accountInfo, layout)).execute(new Void[0]);
    }

}
