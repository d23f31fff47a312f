/*
 * Runs when AutoRegisterTask's no-network shrink animation ends. It hides the progress view and
 * the button layout, then opens RegisterDialog with the same views so the player can register by
 * hand.
 */
package com.torsaria.login.flow;

import android.view.View;
import android.view.animation.Animation;

import com.torsaria.login.dialog.RegisterDialog;

class AutoRegisterAnimationListener implements Animation.AnimationListener {
	
	final AutoRegisterTask owner;

	AutoRegisterAnimationListener(AutoRegisterTask task) {
		owner = task;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.progressView.setVisibility(View.GONE);
		owner.loginButtonLayout.setVisibility(View.GONE);
		new RegisterDialog().show("main_login", owner.context, owner.loginResultListener, owner.progressView, owner.statusText, owner.loginButtonLayout, owner.animatedLayout);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
