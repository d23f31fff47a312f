/*
 * Handles a tap on a row's delete icon with a two-tap confirmation. The first tap arms deletion
 * for this row through the adapter's shared pendingDelete and pendingPosition fields, and a second
 * tap on the same row deletes that stored account. If no other stored users remain after the
 * delete, it hides the dropdown button and refills the inputs from the last-login username.
 */
package com.torsaria.login.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.torsaria.login.codec.FileStorage;

import java.util.List;

/** 
 * 下拉列表中的删除按键被按下. 
 */
class AccountDeleteListener implements View.OnClickListener {
	/**
	 * Row index into adapter.accounts, fixed when the row view is built.
	 */
	final int position;
    final AccountListAdapter adapter;
    
    AccountDeleteListener(AccountListAdapter adapter, int i)
    {
        super();
        this.adapter = adapter;
        position = i;
    }

    @Override
    public void onClick(View view)
    {
        // Both fields must match, so a tap on another row's icon re-arms for that row instead of
        // deleting. For example, tapping row 2 and then row 3 arms only row 3.
        if(adapter.pendingDelete && adapter.pendingPosition == position)
        {
            Toast.makeText(adapter.context, "\u8D26\u53F7\u5220\u9664\u6210\u529F", Toast.LENGTH_SHORT).show();
            adapter.pendingDelete = false;
            adapter.pendingPosition = -1;
            // Data is removed only while the stored-user list is non-empty. The list is then read
            // again so the empty check below sees the state after the delete.
            List list = (new FileStorage(adapter.context)).listOtherUsers((new FileStorage(adapter.context)).getAppFilesPath());
            if(list.size() > 0)
            {
                (new FileStorage(adapter.context)).deleteData((String)adapter.accounts.get(position));
                adapter.loginFloatWindow.dropdownPopup.dismiss();
            }
            list = (new FileStorage(adapter.context)).listOtherUsers((new FileStorage(adapter.context)).getAppFilesPath());
            if(list.size() == 0)
            {
                // With no stored accounts left, the dropdown button is hidden and the inputs fall
                // back to the last login name and its stored password.
                adapter.dropdownButton.setVisibility(View.INVISIBLE);
                SharedPreferences sharedpreferences = adapter.context.getSharedPreferences("com.torsaria.login", 0);
                String lastName = sharedpreferences.getString("last_login_username", "");
                String password = (new FileStorage(adapter.context)).readPassword(lastName);
                adapter.userNameInput.setText(lastName);
                adapter.passwordInput.setText(password);
            }
        } else
        {
            Toast.makeText(adapter.context, "\u518D\u6B21\u70B9\u51FB\u5220\u9664\u6309\u94AE\uFF0C\u53EF\u5220\u9664\u8BE5\u8D26\u53F7", Toast.LENGTH_SHORT).show();
            adapter.pendingDelete = true;
            adapter.pendingPosition = position;
        }
    }
}
