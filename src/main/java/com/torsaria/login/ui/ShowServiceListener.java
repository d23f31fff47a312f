/*
 * Click handler that posts a ShowServiceTask, which reads panel, layout and context back from this
 * listener. It has the same shape as ShowChangePasswordListener and differs only in the task it
 * posts.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

class ShowServiceListener
  implements View.OnClickListener
{
  /**
   * panel builds the service layout. layout only locates the container.
   */
  final LoginFloatWindow panel;
  final LinearLayout layout;
  final Context context;

  ShowServiceListener(LoginFloatWindow panel, LinearLayout layout, Context context)
  {
    this.panel = panel;
    this.layout = layout;
    this.context = context;
  }

  @Override
  public void onClick(View view)
  {
    // The swap is posted so that it runs after this click handler returns, not while the clicked
    // view is still dispatching.
    new Handler().post(new ShowServiceTask(this));
  }
}
