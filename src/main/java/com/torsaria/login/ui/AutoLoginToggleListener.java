/*
 * Flips the auto-login setting kept by the UserConnect singleton when the icon is clicked. The
 * icon's background swaps to the open or close drawable, the new value is saved, and a toast
 * confirms the state.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.torsaria.login.UserConnect;

class AutoLoginToggleListener
  implements View.OnClickListener
{
  final LoginFloatWindow panel;
  final Context context;
  final ImageView icon;

  AutoLoginToggleListener(LoginFloatWindow panel, Context context, ImageView icon)
  {
    this.panel = panel;
    this.context = context;
    this.icon = icon;
  }

  @Override
  public void onClick(View view)
  {
    if (UserConnect.getInstance(this.context).getAutoLogin() == true)
    {
      ImageView toggleIcon = this.icon;
      Resources resources = this.context.getResources();
      String packageName = this.context.getPackageName();
      // The drawable is looked up by name at run time; if it is absent, getIdentifier returns 0
      // and setBackgroundResource(0) clears the background.
      int resId = resources.getIdentifier("wplogin_window_auto_login_close", "drawable", packageName);
      toggleIcon.setBackgroundResource(resId);
      // The setter takes the string "false" or "true", while getAutoLogin is read as a boolean.
      UserConnect.getInstance(this.context).setUserAutoLogin("false");
      Toast.makeText(this.context, "自动登录关闭", Toast.LENGTH_SHORT).show();
    }
    else
    {
      ImageView toggleIcon = this.icon;
      Resources resources = this.context.getResources();
      String packageName = this.context.getPackageName();
      int resId = resources.getIdentifier("wplogin_window_auto_login_open", "drawable", packageName);
      toggleIcon.setBackgroundResource(resId);
      UserConnect.getInstance(this.context).setUserAutoLogin("true");
      Toast.makeText(this.context, "自动登录开启", Toast.LENGTH_SHORT).show();
    }
  }
}
