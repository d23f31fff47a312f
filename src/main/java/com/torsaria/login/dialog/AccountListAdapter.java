/*
 * Feeds the saved-account dropdown: each row shows one entry of accounts beside a delete icon, and
 * getCount follows the list's size. Every row carries two click targets bound to its position.
 * Tapping the name area fills the login fields, and tapping the icon area starts deletion. Both
 * listeners reach back into this adapter's fields and its owner's popup.
 */
package com.torsaria.login.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.List;

class AccountListAdapter extends BaseAdapter
{
    final LoginDialog owner;
    /**
     * Entries must be Strings because the click listeners cast them; this class only renders them
     * with String.valueOf.
     */
    List accounts;
    Context context;
    EditText usernameEdit;
    EditText passwordEdit;
    
    public AccountListAdapter( LoginDialog owner, Context context, List accounts, 
                               EditText username, EditText password )
    {
        super();
        this.owner = owner;
        this.accounts = accounts;
        this.context = context;
        this.usernameEdit = username;
        this.passwordEdit = password;
    }
    
    @Override public int getCount()
    {
        return accounts.size();
    }
    
    @Override public Object getItem( int position )
    {
        // Returns the boxed position, not the account name; the listeners read names from accounts
        // themselves.
        return position;
    }
    
    @Override public long getItemId( int position )
    {
        return position;
    }
    
    @Override public View getView( final int position, View convertView, ViewGroup parent )
    {
        // A fresh row is built on every call and convertView is not reused, so each row gets
        // listeners bound to its current position.
        LinearLayout ll = new LinearLayout( context );
        
        ll.setGravity( Gravity.CENTER_VERTICAL );
        ll.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_et_dialog_bg2", "drawable",
                context.getPackageName() ) );
        // Row height is the owner's dropdownOffset, in pixels.
        ll.setLayoutParams( new AbsListView.LayoutParams(
                LayoutParams.MATCH_PARENT, owner.dropdownOffset ) );
        
        TextView tx = new TextView( context );
        tx.setSingleLine( true );
        tx.setTextColor( Color.BLACK );
        tx.setText( String.valueOf( accounts.get( position ) ) );
        tx.setTextAppearance( context, android.R.style.TextAppearance_Small_Inverse );
        // Copies the account field's left padding so names line up with the text typed above.
        tx.setPadding( owner.accountField.getPaddingLeft(), 0, 0, 0 );
        
        ImageView img = new ImageView( context );
        img.setBackgroundResource( context.getResources()
                .getIdentifier( "wplogin_pop_names_delete", "drawable",
                context.getPackageName() ) );
        LinearLayout imgLayout = new LinearLayout( context );
        imgLayout.setLayoutParams( new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
        imgLayout.setPadding( 0, 0, 10, 0 );
        imgLayout.addView( img );
        
        LinearLayout layout1 = new LinearLayout( context );
        layout1.setLayoutParams( new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f ) );
        layout1.setGravity( Gravity.LEFT );
        LinearLayout layout2 = new LinearLayout( context );
        // Both halves are MATCH_PARENT with weights 1 and 3, so LinearLayout shares out the
        // negative remainder by weight. In a 400 px row the name area gets 400 - 400/4 = 300 px
        // and the icon area 100 px.
        layout2.setLayoutParams( new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 3.0f ) );
        layout2.setGravity( Gravity.RIGHT );
        
        layout1.addView( tx );
        layout2.addView( imgLayout );
        
        ll.addView( layout1 );
        ll.addView( layout2 );
        
        layout1.setOnClickListener( 
                new AccountItemClickListener( this, position ) 
        );

        imgLayout.setOnClickListener( 
                new DeleteAccountClickListener( this, position ) 
        );

        return ll;
    }
}
