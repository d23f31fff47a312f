/*
 * Fills the username and password inputs from the tapped dropdown row, reading the password from
 * FileStorage by account name, then closes the dropdown popup.
 */
package com.torsaria.login.ui;

import android.view.View;

import com.torsaria.login.codec.FileStorage;

/** 
 * 点击下拉列表中的账号时，完成账号输入框和密码输入框的数据填充. 
 */
class AccountItemClickListener implements View.OnClickListener {
    final int position;
    final AccountListAdapter adapter;
    
    AccountItemClickListener(AccountListAdapter adapter, int i)
    {
        super();
        this.adapter = adapter;
        position = i;
    }

    @Override
    public void onClick(View view)
    {
        // The name is read by the row's fixed position, so accounts must be unchanged since the
        // row was built.
        adapter.userNameInput.setText((CharSequence)adapter.accounts.get(position));
        FileStorage fileStorage = new FileStorage(adapter.context);
        String password = fileStorage.readPassword((String)adapter.accounts.get(position));
        adapter.passwordInput.setText(password);
        adapter.loginFloatWindow.dropdownPopup.dismiss();
    }
}
