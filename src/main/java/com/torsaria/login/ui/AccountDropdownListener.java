/*
 * Handles clicks on the account selector icon. Each click reads the saved accounts from app
 * storage and has the panel rebuild its account popup. It then opens that popup under the username
 * field, or closes it if it is already showing. With no saved accounts it only shows a toast
 * saying there is none to choose.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import com.torsaria.login.codec.FileStorage;

class AccountDropdownListener
  implements View.OnClickListener
{
  final LoginFloatWindow panel;
  final Context context;
  final ImageView icon;

  AccountDropdownListener(LoginFloatWindow panel, Context context, ImageView icon)
  {
    this.panel = panel;
    this.context = context;
    this.icon = icon;
  }

  @Override
  public void onClick(View view)
  {
    // The popup is rebuilt on every click, so it follows the current list of stored files.
    List accounts = new FileStorage(this.context).listOtherUsers(new FileStorage(this.context).getAppFilesPath());
    this.panel.showAccountDropdown(this.context, accounts, this.panel.usernameField, this.panel.passwordField, this.icon);
    // Both branches use the same toggle: show the popup when hidden, dismiss it when visible.
    if ((this.panel.dropdownPopup != null) && (accounts.size() > 0))
    {
      if (!this.panel.dropdownPopup.isShowing())
        this.panel.dropdownPopup.showAsDropDown(this.panel.usernameField);
      else
        this.panel.dropdownPopup.dismiss();
    }
    else if (accounts.size() > 0)
    {
      this.panel.showAccountDropdown(this.context, accounts, this.panel.usernameField, this.panel.passwordField, this.icon);
      if (!this.panel.dropdownPopup.isShowing())
        this.panel.dropdownPopup.showAsDropDown(this.panel.usernameField);
      else
        this.panel.dropdownPopup.dismiss();
    }
    else
    {
      Toast.makeText(this.context, "您好，没有账号供您选择", Toast.LENGTH_SHORT).show();
    }
  }
}
