/*
 * onClick only posts a FloatImageRunnable, which reads window and context back from this
 * listener's fields.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * Starts the collapse from the success image in the landscape layout.
 */
class FloatImageClickListener implements View.OnClickListener {

    /**
     * The window whose contentView is collapsed and later moved into a FloatingButton.
     */
    final FloatWindow window;

    /**
     * Used for SharedPreferences, the orientation check and the new FloatingButton.
     */
    final Context context;

    FloatImageClickListener(FloatWindow floatWindow, Context context) {
        window = floatWindow;
        this.context = context;
    }

    @Override
    public void onClick(final View v) {
        // The Handler binds to the calling thread's looper, so the work runs after the current
        // click has been dispatched.
        Handler floatButtonHandler = new Handler();
        floatButtonHandler.post(new FloatImageRunnable(this));
    }
}
