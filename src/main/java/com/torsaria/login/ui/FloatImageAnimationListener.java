/*
 * Finishes the collapse that FloatImageRunnable starts, and only onAnimationEnd acts. It hides the
 * float window, marks contentView collapsed, detaches it from its old container, and hands it to a
 * new FloatingButton added through the shared window manager.
 */
package com.torsaria.login.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * When the collapse ends, removes the floating window and moves the content into a new
 * FloatingButton.
 */
class FloatImageAnimationListener implements Animation.AnimationListener {

    /**
     * The runnable gives access to its click listener, and through it to the FloatWindow and the
     * context.
     */
    final FloatImageRunnable parent;

    FloatImageAnimationListener(FloatImageRunnable floatImageRunnable) {
        this.parent = floatImageRunnable;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The window goes first. The contentView object itself survives and is carried over to the
        // button below.
        FloatWindow.hide();
        // Height 0 is the collapsed marker tested by the runnables and by ResizeWindowRunnable.
        this.parent.listener.window.contentView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0));

        // The old parent is reset and then emptied so contentView can be attached to the new
        // FloatingButton.
        if (this.parent.listener.window.contentView.getParent() != null) {
            ((View) this.parent.listener.window.contentView.getParent())
                    .setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ((LinearLayout) this.parent.listener.window.contentView.getParent()).removeAllViews();

        // The button is built with the click listener's context. setContent runs before
        // addToWindow, so the button already holds contentView when it is added.
        FloatingButton floatingButton = new FloatingButton(this.parent.listener.context);
        floatingButton.setContent(this.parent.listener.window.contentView);
        // Places the new button at the last position held in FloatingButton's static layoutParams.
        floatingButton.addToWindow(floatingButton, FloatWindow.windowManager, FloatingButton.layoutParams.x,
                FloatingButton.layoutParams.y);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }
}
