/*
 * Holds the failure message, then starts the collapse animation that ErrorEndAnimationListener
 * follows.
 */
package com.torsaria.login.flow;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

class ErrorHoldAnimationListener implements Animation.AnimationListener {
   final ErrorMessageAnimationListener owner;

   ErrorHoldAnimationListener(ErrorMessageAnimationListener owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      // Scales to zero around the top centre. The 2000 ms offset keeps the message up for about
      // two seconds before a 500 ms collapse, and fillAfter holds the collapsed state until the
      // views are hidden.
      ScaleAnimation disappear = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.0F);
      disappear.setDuration(500L);
      disappear.setStartOffset(2000L);
      disappear.setFillAfter(true);
      disappear.setInterpolator(new AccelerateInterpolator());
      this.owner.owner.loginLayout.startAnimation(disappear);
      disappear.setAnimationListener(new ErrorEndAnimationListener(this));
   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
   }
}
