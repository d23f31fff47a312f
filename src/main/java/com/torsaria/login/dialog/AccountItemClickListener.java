package com.torsaria.login.dialog;

import android.view.View;
import android.view.View.OnClickListener;

import com.torsaria.login.codec.FileStorage;

class AccountItemClickListener implements OnClickListener
{
    final AccountListAdapter adapter;
    final int position;
    
     AccountItemClickListener( AccountListAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Every entry must be a String. The password comes from FileStorage.readPassword for that name, then
     * the dropdown closes.
     */
    @Override public void onClick( View view )
    {
        adapter.usernameEdit.setText( (CharSequence)adapter.accounts.get( position ) );
        adapter.passwordEdit.setText( new FileStorage( adapter.context ).readPassword( 
                (String)adapter.accounts.get( position ) ) );
        adapter.owner.popup.dismiss();
    }
}
