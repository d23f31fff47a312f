/*
 * Unlike ShowServiceListener and ShowChangePasswordListener, this swaps views directly inside
 * onClick instead of posting the work to a Handler. The layout field only locates the container.
 * The register layout comes from LoginFloatWindow.buildRegisterLayout.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Switches the login view to the register view.
 */
class ShowRegisterListener implements View.OnClickListener {

    final LoginFloatWindow owner;
    final LinearLayout layout;
    final Context context;

    ShowRegisterListener(LoginFloatWindow loginfloatwindow,
                            LinearLayout linearlayout, Context context) {
        owner = loginfloatwindow;
        layout = linearlayout;
        this.context = context;

    }

    /**
     * Replaces every child of the layout's parent with the register layout. Does nothing if layout
     * is detached.
     */
    public void onClick(View view) {
        ViewGroup viewgroup = (ViewGroup) layout.getParent();
        if (viewgroup != null) {
            viewgroup.removeAllViews();
            // The old children are detached first, so the container ends with the register layout
            // as its only child.
            viewgroup.addView(owner.buildRegisterLayout(context));
        }
    }
}
