/*
 * Callback that hides the soft keyboard for the layout's window, then replaces whatever the
 * layout's parent holds with the panel's user bar layout.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.torsaria.login.codec.ActionCallback;

class KeyboardHideCallback
  implements ActionCallback
{
  final LoginFloatWindow panel;
  final Context context;
  final LinearLayout layout;

  KeyboardHideCallback(LoginFloatWindow panel, Context context, LinearLayout layout)
  {
    this.panel = panel;
    this.context = context;
    this.layout = layout;
  }

  @Override
  public void perform()
  {
    ((InputMethodManager)this.context.getSystemService("input_method")).hideSoftInputFromWindow(this.layout.getApplicationWindowToken(), 0);
    ViewGroup parent = (ViewGroup)this.layout.getParent();
    // A detached layout has no parent; in that case only the keyboard is hidden and no view is
    // swapped.
    if (parent != null)
    {
      parent.removeAllViews();
      parent.addView(this.panel.getUserBarLayout(this.context));
    }
  }
}
