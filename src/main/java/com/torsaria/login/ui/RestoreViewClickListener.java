/*
 * Click handler that posts a RestoreViewRunnable to rebuild the account login view in place of the
 * given layout; it keeps owner, context and layout so the runnable can read them.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

class RestoreViewClickListener implements View.OnClickListener {

    final LoginFloatWindow owner;
    final Context context;
    final LinearLayout layout;

    RestoreViewClickListener(LoginFloatWindow loginfloatwindow,
                             Context context, LinearLayout linearlayout) {
        owner = loginfloatwindow;
        this.context = context;
        layout = linearlayout;
    }

    public void onClick(final View v) {
        Handler floatButtonHandler = new Handler();
        floatButtonHandler.post(new RestoreViewRunnable(this));
    }
}
