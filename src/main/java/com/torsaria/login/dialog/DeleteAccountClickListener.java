/*
 * Delete-icon handler for one dropdown row: asks for confirmation with the row's account name in
 * the message. It wires the positive button to ConfirmDeleteListener and the neutral button to
 * CancelDeleteListener, and both read adapter and position back from this object.
 */
package com.torsaria.login.dialog;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

class DeleteAccountClickListener implements OnClickListener
{
     final AccountListAdapter adapter;
     final int position;

     DeleteAccountClickListener( AccountListAdapter adapter, int position )
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick( View view )
    {
        AlertDialog.Builder deleteDialog = new AlertDialog.Builder( adapter.context );
        deleteDialog.setTitle( "提示" );
        deleteDialog.setMessage( "您确定要删除账号" + (String)adapter.accounts.get( position ) + "吗？" );
        deleteDialog.setPositiveButton( "确定", new ConfirmDeleteListener( this ) );
        deleteDialog.setNeutralButton( "取消", new CancelDeleteListener( this ) );
        deleteDialog.show();
    }
}
