package com.torsaria.login.flow;

import android.view.animation.Animation;

import com.torsaria.login.dialog.LoginDialog;

class DialogAnimationListener implements Animation.AnimationListener {
   final LoginTask owner;

   DialogAnimationListener(LoginTask owner) {
      this.owner = owner;
   }

   public void onAnimationEnd(Animation animation) {
      this.owner.progressView.setVisibility(8);
      this.owner.loginLayout.setVisibility(8);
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
