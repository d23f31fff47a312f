/*
 * First step of the failure animation chain. After LoginTask's animation ends, it stops the
 * progress timer, shows a network failure message and grows the login layout in from zero over 500
 * ms about its top centre.
 */
package com.torsaria.login.flow;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

class ErrorMessageAnimationListener implements Animation.AnimationListener {
   final LoginTask owner;

   ErrorMessageAnimationListener(LoginTask owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      this.owner.progressView.stopTimer();
      this.owner.statusText.setText("登录失败，请您检查网络连接");
      ScaleAnimation appear = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.0F);
      appear.setDuration(500L);
      appear.setInterpolator(new DecelerateInterpolator());
      this.owner.loginLayout.startAnimation(appear);
      // Hands the end of the grow-in to ErrorHoldAnimationListener.
      appear.setAnimationListener(new ErrorHoldAnimationListener(this));
   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
   }
}
