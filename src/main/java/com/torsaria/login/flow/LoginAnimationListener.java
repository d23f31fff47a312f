/*
 * Runs after LoginTask's success shrink ends. It hides the login views, turns the first child of
 * progressLayout into a small success icon and slides it toward the window centre, then passes
 * control to LoginSuccessListener.
 */
package com.torsaria.login.flow;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.torsaria.login.codec.InputValidator;

class LoginAnimationListener implements Animation.AnimationListener {

	final LoginTask owner;

	LoginAnimationListener(LoginTask task) {
		owner = task;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		owner.progressView.stopTimer();
		owner.progressView.setVisibility(View.GONE);
		owner.loginLayout.setVisibility(View.GONE);
		
		int windowWidth = ((Activity) owner.context).getWindowManager().getDefaultDisplay().getWidth();
		int windowHeight = ((Activity) owner.context).getWindowManager().getDefaultDisplay().getHeight();
		// Scales pixel sizes against a 1.5 baseline. For a getDensity value of 3.0 the factor is
		// 2.0, so the icon is 144 px square, and on a 1080 px-wide window it moves 540 - 72 = 468
		// px right.
		float density = (float) (InputValidator.getInstance(owner.context).getDensity(owner.context) / 1.5);
		// The 36 offset is half of the 72 icon size used below.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, windowWidth / 2 - (36 * density), 0, windowHeight / 2 - (36 * density));
		translateAnimation.setFillAfter(true);
		translateAnimation.setDuration(200);
		owner.progressLayout.getChildAt(0).setBackgroundResource(
				owner.context.getResources().getIdentifier("wplogin_window_small_success_bg", "drawable", owner.context.getPackageName()));
		owner.progressLayout.getChildAt(0).setLayoutParams(
				new LinearLayout.LayoutParams((int) (72 * density), (int) (72 * density)));
		owner.progressLayout.getChildAt(0).setVisibility(View.VISIBLE);
		owner.progressLayout.startAnimation(translateAnimation);
		translateAnimation.setAnimationListener(new LoginSuccessListener(this));
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
