/*
 * Cancel button of the delete prompt: closes the account dropdown only when the owner still holds
 * a showing popup. ConfirmDeleteListener may have set popup to null.
 */
package com.torsaria.login.dialog;

import android.content.DialogInterface;

class CancelDeleteListener implements DialogInterface.OnClickListener
{
    final DeleteAccountClickListener parent;
    
     CancelDeleteListener( DeleteAccountClickListener parent )
    {
        this.parent = parent;
    }

    @Override
    public void onClick( DialogInterface dialogInterface, int which )
    {
        if ( parent.adapter.owner.popup != null
                && parent.adapter.owner.popup.isShowing() )
        {
            parent.adapter.owner.popup.dismiss();
        }
    }
}
