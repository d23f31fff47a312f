/*
 * Hides the soft keyboard, then swaps the current layout for the owner's user bar by replacing
 * every child of the layout's parent with the view returned by getUserBarLayout.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.IBinder;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import com.torsaria.login.codec.ActionCallback;

class HideKeyboardCallback implements ActionCallback {

    final LoginFloatWindow owner;
    final Context context;
    final LinearLayout layout;

    HideKeyboardCallback(LoginFloatWindow loginfloatwindow, Context context, LinearLayout linearlayout) {
        owner = loginfloatwindow;
        this.context = context;
        layout = linearlayout;
    }

    @Override
    public void perform() {
        // "input_method" is the value of Context.INPUT_METHOD_SERVICE; the window token is taken
        // from the layout, so the layout must still be attached for the keyboard to close.
        InputMethodManager inputmethodmanager = (InputMethodManager) context.getSystemService("input_method");
        IBinder ibinder = layout.getApplicationWindowToken();
        inputmethodmanager.hideSoftInputFromWindow(ibinder, 0);
        ViewGroup viewgroup = (ViewGroup) layout.getParent();
        // If the layout is already detached, nothing is swapped, though the keyboard is still
        // hidden.
        if (viewgroup != null) {
            viewgroup.removeAllViews();
            viewgroup.addView(owner.getUserBarLayout(context));
        }
    }
}
