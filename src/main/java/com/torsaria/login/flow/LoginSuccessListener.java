/*
 * Runs when the success animation ends. It saves the logged-in account, its old password and a
 * "floatWindow" marker to shared preferences, then reports code 0 with the account, encoded
 * account and session id. Finally it leaves the current Activity, first opening the activity named
 * by the "className" preference when one is set.
 */
package com.torsaria.login.flow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.animation.Animation;

class LoginSuccessListener implements Animation.AnimationListener {
   final LoginAnimationListener controller;

   LoginSuccessListener(LoginAnimationListener controller) {
      this.controller = controller;
   }

   public void onAnimationEnd(Animation animation) {
      SharedPreferences preferences = this.controller.owner.context.getSharedPreferences("com.torsaria.login", 0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("last_login_username", this.controller.owner.loginParams.getAccount());
      editor.putString("last_login_password", this.controller.owner.loginParams.getOldPassword());
      editor.putString("floatWindow", "loginSucc");
      editor.commit();
      if(this.controller.owner.loginResultListener != null) {
         this.controller.owner.loginResultListener.getResult(0, this.controller.owner.loginParams.getAccount(), this.controller.owner.loginParams.getEncodedAccount(), this.controller.owner.sessionId);
      }

      // context must be an Activity, since every branch casts it in order to finish. If className
      // names no loadable class, the exception is printed, intent stays null and the Activity only
      // finishes.
      String className = preferences.getString("className", "");
      Intent intent = null;
      if("".equals(className)) {
         ((Activity)this.controller.owner.context).finish();
      } else {
         try {
            intent = new Intent(this.controller.owner.context, Class.forName(className));
         } catch (ClassNotFoundException e) {
            e.printStackTrace();
         }

         if(intent != null) {
            this.controller.owner.context.startActivity(intent);
         }
         ((Activity)this.controller.owner.context).finish();
      }

   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationStart(Animation animation) {
   }
}
