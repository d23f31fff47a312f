/*
 * Click handler for the float panel's login button. It posts a LoginRunnable to the calling
 * thread's Handler and does nothing else, so the login work runs on a later turn of the looper.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

class LoginButtonListener
  implements View.OnClickListener
{
  /**
   * Read back by LoginRunnable through this listener, together with context and layout.
   */
  final LoginFloatWindow panel;
  final Context context;
  final LinearLayout layout;

  LoginButtonListener(LoginFloatWindow panel, Context context, LinearLayout layout)
  {
    this.panel = panel;
    this.context = context;
    this.layout = layout;
  }

  @Override
  public void onClick(View view)
  {
    // The swap is posted so it runs after this click returns. LoginRunnable reads panel, context
    // and layout through this listener.
    new Handler().post(new LoginRunnable(this));
  }
}
