/*
 * Returns true for every touch, marking each event consumed so the view's own touch handling does
 * not run.
 */
package com.torsaria.login.ui;

import android.view.MotionEvent;
import android.view.View;

class TouchConsumeListener
  implements View.OnTouchListener
{
  final LoginFloatWindow panel;

  TouchConsumeListener(LoginFloatWindow panel)
  {
    this.panel = panel;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    return true;
  }
}
