/*
 * Click listener whose onClick does nothing, so a click is taken and ignored.
 */
package com.torsaria.login.ui;

import android.view.View;

class NoOpClickListener
  implements View.OnClickListener
{
  final LoginFloatWindow panel;

  NoOpClickListener(LoginFloatWindow panel)
  {
    this.panel = panel;
  }

  @Override
  public void onClick(View view)
  {
  }
}
