/*
 * Callback that replaces everything in the layout's parent with the panel's user bar layout. It
 * makes the same swap as KeyboardHideCallback but does not hide the keyboard, and it does nothing
 * if the layout has no parent.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torsaria.login.codec.ActionCallback;

class ViewRestoreCallback
  implements ActionCallback
{
  final LoginFloatWindow panel;
  final LinearLayout layout;
  final Context context;

  ViewRestoreCallback(LoginFloatWindow panel, LinearLayout layout, Context context)
  {
    this.panel = panel;
    this.layout = layout;
    this.context = context;
  }

  @Override
  public void perform()
  {
    ViewGroup parent = (ViewGroup)this.layout.getParent();
    if (parent != null)
    {
      parent.removeAllViews();
      parent.addView(this.panel.getUserBarLayout(this.context));
    }
  }
}
