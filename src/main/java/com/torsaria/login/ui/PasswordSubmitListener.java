/*
 * Validates the change-password form when submit is clicked and, if every check passes, starts
 * ChangePwdTask. The typed values are first copied into the panel's entered fields. They are then
 * checked in a fixed order: account, old password, new password. The first failing check shows one
 * toast and ends the click. On success an AccountInfo is built with the account, its encoded id
 * from FileStorage, and both passwords.
 */
package com.torsaria.login.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torsaria.login.codec.AccountInfo;
import com.torsaria.login.codec.FileStorage;
import com.torsaria.login.codec.InputValidator;

class PasswordSubmitListener
  implements View.OnClickListener
{
  final LoginFloatWindow panel;
  final Context context;
  final LinearLayout layout;
  final ProgressBar progressBar;

  PasswordSubmitListener(LoginFloatWindow panel, Context context, LinearLayout layout, ProgressBar progressBar)
  {
    this.panel = panel;
    this.context = context;
    this.layout = layout;
    this.progressBar = progressBar;
  }

  @Override
  public void onClick(View view)
  {
    // The values are stored on the panel rather than in locals, so the panel holds the last
    // submitted values.
    this.panel.enteredAccount = this.panel.savedUsernameField.getText().toString();
    this.panel.enteredOldPassword = this.panel.savedPasswordField.getText().toString();
    this.panel.enteredNewPassword = this.panel.newPasswordField.getText().toString();
    if (!InputValidator.getInstance(this.context).isNotEmpty(this.panel.enteredAccount))
    {
      Toast.makeText(this.context, "账号不能为空！", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredAccount.length() < 6)
    {
      Toast.makeText(this.context, "账号长度至少6位，请重新输入！", Toast.LENGTH_SHORT).show();
    }
    else if (!InputValidator.getInstance(this.context).isValidUsername(this.panel.enteredAccount))
    {
      Toast.makeText(this.context, "账号中包含特殊字符，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredAccount.length() > 30)
    {
      Toast.makeText(this.context, "账号长度最多30位,请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (!InputValidator.getInstance(this.context).isNotEmpty(this.panel.enteredOldPassword))
    {
      Toast.makeText(this.context, "旧密码不能为空,请输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredOldPassword.length() < 6)
    {
      Toast.makeText(this.context, "旧密码长度至少6位，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredOldPassword.length() > 30)
    {
      Toast.makeText(this.context, "旧密码长度最多30位，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (!InputValidator.getInstance(this.context).isAlphanumeric(this.panel.enteredOldPassword))
    {
      Toast.makeText(this.context, "密码只能为数字或字母", Toast.LENGTH_SHORT).show();
    }
    else if (!InputValidator.getInstance(this.context).isNotEmpty(this.panel.enteredNewPassword))
    {
      Toast.makeText(this.context, "新密码不能为空,请输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredOldPassword.equals(this.panel.enteredNewPassword))
    {
      Toast.makeText(this.context, "新密码与旧密码相同，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredNewPassword.length() < 6)
    {
      Toast.makeText(this.context, "新密码至少6位，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (this.panel.enteredNewPassword.length() > 30)
    {
      Toast.makeText(this.context, "新密码长度最多30位，请重新输入", Toast.LENGTH_SHORT).show();
    }
    else if (!InputValidator.getInstance(this.context).isAlphanumeric(this.panel.enteredNewPassword))
    {
      Toast.makeText(this.context, "新密码只能为数字或字母", Toast.LENGTH_SHORT).show();
    }
    else
    {
      FileStorage fileStorage = new FileStorage(this.context);
      // readUserId looks up a stored id for the typed account, and its result goes into
      // encodedAccount as returned.
      String encodedAccount = fileStorage.readUserId(this.panel.enteredAccount);
      AccountInfo accountInfo = new AccountInfo();
      accountInfo.setAccount(this.panel.enteredAccount);
      accountInfo.setEncodedAccount(encodedAccount);
      String oldPassword = this.panel.enteredOldPassword;
      accountInfo.setOldPassword(oldPassword);
      String newPassword = this.panel.enteredNewPassword;
      accountInfo.setNewPassword(newPassword);
      new ChangePwdTask(this.panel, this.context, this.layout, this.progressBar, accountInfo).execute(new Void[0]);
    }
  }
}
