package com.torsaria.login.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import com.torsaria.login.codec.InputValidator;

class AccountFocusTouchListener implements View.OnTouchListener {

    final LoginFloatWindow owner;

    final Context context;

    AccountFocusTouchListener(LoginFloatWindow loginfloatwindow,
                              Context context) {
        owner = loginfloatwindow;
        this.context = context;
    }

    public boolean onTouch(View view, MotionEvent motionevent) {
        // Black resets a red mark left by earlier validation.
        owner.registerAccountField.setTextColor(Color.BLACK);
        // Returning false lets the field still take focus and handle the touch.
        if (motionevent.getAction() == MotionEvent.ACTION_DOWN && !owner.visibleFlag
                && !InputValidator.getInstance(context).isNotEmpty(owner.enteredAccount))
            owner.registerAccountField.setHintTextColor(Color.BLACK);
        return false;
    }
}
