/*
 * Animation callback for LoginTask. When the animation ends, it hides the progress view and login
 * layout, opens a LoginDialog prefilled with the account and old password from the task's login
 * parameters, and reports result code 1 with empty strings to the listener if one is set.
 */
package com.torsaria.login.flow;

import android.view.View;
import android.view.animation.Animation;

import com.torsaria.login.dialog.LoginDialog;

class DialogAnimationListener implements Animation.AnimationListener {
   final LoginTask owner;

   DialogAnimationListener(LoginTask owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      this.owner.progressView.setVisibility(View.GONE);
      this.owner.loginLayout.setVisibility(View.GONE);
      (new LoginDialog()).show("login", this.owner.context, this.owner.loginParams.getAccount(), this.owner.loginParams.getOldPassword(), this.owner.loginResultListener, this.owner.progressView, this.owner.statusText, this.owner.progressLayout, this.owner.loginLayout);
      if(this.owner.loginResultListener != null) {
         this.owner.loginResultListener.getResult(1, "", "", "");
      }

   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
   }
}
