/*
 * Runs after the posting click returns and puts LoginFloatWindow's service layout in place of the
 * panel.
 */
package com.torsaria.login.ui;

import android.view.ViewGroup;

class ShowServiceTask
  implements Runnable
{
  final ShowServiceListener listener;

  ShowServiceTask(ShowServiceListener listener)
  {
    this.listener = listener;
  }

  @Override
  public void run()
  {
    // Shows the service layout in place of all siblings. Nothing happens if the layout is
    // detached.
    ViewGroup parent = (ViewGroup)this.listener.layout.getParent();
    if (parent != null)
    {
      parent.removeAllViews();
      // After this the container holds only the service layout.
      parent.addView(this.listener.panel.buildServiceLayout(this.listener.context));
    }
  }
}
