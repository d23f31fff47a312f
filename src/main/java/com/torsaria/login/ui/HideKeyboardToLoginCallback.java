/*
 * Hides the soft keyboard and returns the owner to the account login view. It clears visibleFlag
 * and replaces every child of the layout's parent with a freshly built account login layout.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.IBinder;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import com.torsaria.login.codec.ActionCallback;

class HideKeyboardToLoginCallback implements ActionCallback {

    final LoginFloatWindow owner;
    final Context context;
    final LinearLayout layout;

    HideKeyboardToLoginCallback(LoginFloatWindow loginfloatwindow, Context context, LinearLayout linearlayout) {

        owner = loginfloatwindow;
        this.context = context;
        layout = linearlayout;
    }

    @Override
    public void perform() {
        InputMethodManager inputmethodmanager = (InputMethodManager) context
                .getSystemService("input_method");
        IBinder ibinder = layout.getApplicationWindowToken();
        inputmethodmanager.hideSoftInputFromWindow(ibinder, 0);
        // AccountValidateTouchListener runs its touch-down checks only while this flag is false.
        owner.visibleFlag = false;
        ViewGroup viewgroup = (ViewGroup) layout
                .getParent();
        // A detached layout skips the swap, but the keyboard is still hidden and the flag still
        // cleared.
        if (viewgroup != null) {
            viewgroup.removeAllViews();
            viewgroup.addView(owner
                    .buildAccountLoginLayout(context));
        }
    }
}
