/*
 * Confirm button of the delete prompt: removes the chosen account's stored data, clears the
 * remembered last login if it was that account, then refreshes the login fields and dropdown from
 * what storage still lists. When names remain, the last one listed is loaded into both fields and
 * a rebuilt popup is shown under the account field. When none remain, the fields are emptied and
 * the owner's popup is dropped to null.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.torsaria.login.codec.FileStorage;

import java.util.List;

class ConfirmDeleteListener implements DialogInterface.OnClickListener
{
    final  DeleteAccountClickListener parent;
    
     ConfirmDeleteListener( DeleteAccountClickListener parent )
    {
        this.parent = parent; 
    }

    @Override
    public void onClick( DialogInterface dialogInterface, int which )
    {
        // Deletion runs only while storage lists at least one name; the refresh below runs either
        // way.
        if ( new FileStorage( parent.adapter.context ).listNames(
                new FileStorage( parent.adapter.context ).getAppFilesPath() ).size() > 0 )
        {
            new FileStorage( parent.adapter.context ).deleteData( (String)parent.adapter.accounts.get(
                    parent.position ) );
            SharedPreferences pref = parent.adapter.context.getSharedPreferences( "com.torsaria.login",
                    Context.MODE_PRIVATE );
            String lastName = pref.getString( "last_login_username", "" );
            // Both last-login keys are blanked together so the preferences no longer hold the
            // deleted account's name or password.
            if ( ((String)parent.adapter.accounts.get( parent.position )).equals( lastName ) )
            {
                SharedPreferences.Editor mEditor = pref.edit();
                mEditor.putString( "last_login_username", "" );
                mEditor.putString( "last_login_password", "" );
                mEditor.commit();
            }
            parent.adapter.owner.popup.dismiss();
        }
        List names = new FileStorage(
                parent.adapter.context ).listNames(
         new FileStorage( parent.adapter.context ).getAppFilesPath()
        ); 
        if ( names.size() > 0 )
        {
            parent.adapter.usernameEdit
                    .setText( (CharSequence)names.get(
            names.size() - 1 ) );
            parent.adapter.passwordEdit
                    .setText( new FileStorage(
                    parent.adapter.context ).readPassword(
                    (String)names.get( names
                            .size() - 1 ) ) );
            // The popup is rebuilt from the refreshed list before showAsDropDown anchors it to the
            // account field.
            parent.adapter.owner.showAccountPopup(
                    parent.adapter.context, names,
           parent.adapter.owner.accountField,
                    parent.adapter.owner.passwordField );
            parent.adapter.owner.popup
                    .showAsDropDown( parent.adapter.owner.accountField );
        }
        else
        {
            parent.adapter.usernameEdit.setText( "" );
            parent.adapter.passwordEdit.setText( "" );
            parent.adapter.owner.popup.dismiss();
            parent.adapter.owner.popup = null;
        }
    }
}
