/*
 * Runs on the looper the listener posted to. It replaces the panel content with the
 * change-password layout that LoginFloatWindow builds.
 */
package com.torsaria.login.ui;

import android.view.ViewGroup;

class ShowChangePasswordTask
  implements Runnable
{
  final ShowChangePasswordListener listener;

  ShowChangePasswordTask(ShowChangePasswordListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    // Shows the change-password layout in place of all siblings. Nothing happens if the layout is
    // detached.
    ViewGroup parent = (ViewGroup)this.listener.layout.getParent();
    if (parent != null)
    {
      parent.removeAllViews();
      // After this the container's only child is the change-password layout. The stored layout
      // served only to find the container.
      parent.addView(this.listener.panel.buildChangePasswordLayout(this.listener.context));
    }
  }
}
