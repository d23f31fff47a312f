/*
 * Runs once per tap on the UI thread. It writes the login trigger tag and returns early if
 * contentView is already collapsed. Otherwise it picks a shrink animation by orientation and
 * starts it on contentView. FloatImageAnimationListener handles the animation's end and moves the
 * content into a FloatingButton.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.animation.ScaleAnimation;
import com.torsaria.login.codec.InputValidator;

/**
 * Records the button as the login trigger, then plays the collapse animation on the window
 * content.
 */
class FloatImageRunnable implements Runnable {

    /**
     * Gives access to the FloatWindow and the context captured at the click.
     */
    final FloatImageClickListener listener;

    FloatImageRunnable(FloatImageClickListener floatImageClickListener) {
        listener = floatImageClickListener;
    }

    @Override
    public void run() {
        Context basecontext = listener.context;
        // The tag is written on every tap, even one that returns early below. Any reader of the
        // tag must use this same file name and key.
        String prefsName = "com.torsaria.login";
        String tagKey = "toLoginTag";
        String tagValue = "button";
        // Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the tag is stored before the
        // animation begins.
        SharedPreferences.Editor editor = basecontext.getSharedPreferences(prefsName, 0).edit();
        editor.putString(tagKey, tagValue);
        editor.commit();
        // 内容已收起时不再执行收起动画
        if (listener.window.contentView != null) {
            // Height 0 marks content that is already collapsed, as set by the animation listener,
            // so a repeated tap does nothing.
            int height = listener.window.contentView.getLayoutParams().height;
            if (height == 0) {
                return;
            }
        }
        ScaleAnimation animation;
        // getOrientation's result is compared with Configuration constants. Any value other than
        // portrait or landscape falls into the last branch.
        int orientationFlag = InputValidator.getInstance(listener.context).getOrientation(listener.context);
        // The pivots match FloatWindow.animateIn, so the content shrinks back toward the point it
        // grew from.
        if (Configuration.ORIENTATION_PORTRAIT == orientationFlag) {
            // Portrait shrinks toward the bottom centre, at pivot 0.5 across and 1.0 down of the
            // view's own size.
            animation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5F,
                    ScaleAnimation.RELATIVE_TO_SELF, 1.0F);
            // The animation lasts 500 ms. fillAfter keeps the content at zero scale after the end,
            // until the end listener sets its height to 0.
            animation.setDuration(500L);
            animation.setFillAfter(true);
            listener.window.contentView.startAnimation(animation);
        } else if (Configuration.ORIENTATION_LANDSCAPE == orientationFlag) {
            // Landscape shrinks toward the middle of the left edge, at pivot 0 across and 0.5
            // down.
            animation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F,
                    ScaleAnimation.RELATIVE_TO_SELF, 0,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(500L);
            animation.setFillAfter(true);
            listener.window.contentView.startAnimation(animation);
        } else {
            // Any other orientation value uses the landscape pivots, so animation is always
            // assigned before the listener is attached.
            animation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F,
                    ScaleAnimation.RELATIVE_TO_SELF, 0,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(500L);
            animation.setFillAfter(true);
            listener.window.contentView.startAnimation(animation);
        }

        // The listener is attached after startAnimation. The end callback still fires because the
        // animation runs on later frames.
        animation.setAnimationListener(new FloatImageAnimationListener(this));
    }
}
