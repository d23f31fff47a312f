/*
 * Last step of the failure animation chain. When the collapse animation on the login layout ends,
 * it hides the progress view and both layouts, reopens the LoginDialog prefilled from the task's
 * login parameters, and reports code 1 with empty strings.
 */
package com.torsaria.login.flow;

import android.view.View;
import android.view.animation.Animation;

import com.torsaria.login.dialog.LoginDialog;

class ErrorEndAnimationListener implements Animation.AnimationListener {
   final ErrorHoldAnimationListener owner;

   ErrorEndAnimationListener(ErrorHoldAnimationListener owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      // owner.owner.owner walks from this listener through ErrorHoldAnimationListener and
      // ErrorMessageAnimationListener to the LoginTask whose views and fields it uses.
      this.owner.owner.owner.progressView.setVisibility(View.GONE);
      this.owner.owner.owner.progressLayout.setVisibility(View.GONE);
      this.owner.owner.owner.loginLayout.setVisibility(View.GONE);
      (new LoginDialog()).show("login", this.owner.owner.owner.context, this.owner.owner.owner.loginParams.getAccount(), this.owner.owner.owner.loginParams.getOldPassword(), this.owner.owner.owner.loginResultListener, this.owner.owner.owner.progressView, this.owner.owner.owner.statusText, this.owner.owner.owner.progressLayout, this.owner.owner.owner.loginLayout);
      if(this.owner.owner.owner.loginResultListener != null) {
         this.owner.owner.owner.loginResultListener.getResult(1, "", "", "");
      }

   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
   }
}
