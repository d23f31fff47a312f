package com.torsaria.login.flow;

import android.view.View;
import android.view.animation.Animation;

import com.torsaria.login.dialog.LoginDialog2;

class AutoRegisterAnimationListener implements Animation.AnimationListener {
	
	final AutoRegisterTask owner;

	AutoRegisterAnimationListener(AutoRegisterTask task) {
		owner = task;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.progressView.setVisibility(View.GONE);
		owner.loginButtonLayout.setVisibility(View.GONE);
		new LoginDialog2().show("main_login", owner.context, owner.loginResultListener, owner.progressView, owner.statusText, owner.loginButtonLayout, owner.animatedLayout);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
