/*
 * Supplies the rows of the login window's username dropdown, one per entry in accounts. Each row
 * is built in code as a name half and a delete-icon half. The whole row gets an
 * AccountItemClickListener and the icon gets an AccountDeleteListener. The adapter also holds the
 * inputs, the dropdown button and the pending-delete state that those listeners read and change.
 */
package com.torsaria.login.ui;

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
import android.widget.TextView;

import java.util.List;

/** 
 * 继承自android的.widget.BaseAdapter，为登录悬浮窗的包含用户名下拉列填充数据功能. 
 */
class AccountListAdapter extends BaseAdapter {
	List accounts;
	Context context;
	EditText userNameInput;
	EditText passwordInput;
	ImageView dropdownButton;
    /**
     * Row armed by the first delete tap, or -1 when none is armed. It is only meaningful while
     * pendingDelete is true.
     */
    int pendingPosition;
    boolean pendingDelete;
    
    
    final LoginFloatWindow loginFloatWindow;
    public AccountListAdapter(LoginFloatWindow loginfloatwindow, Context context, List accounts, EditText userNameInput, EditText passwordInput, ImageView dropdownButton) {
    	super();
    	this.loginFloatWindow = loginfloatwindow;
        pendingDelete = false;
        pendingPosition = -1;
        this.accounts = accounts;
        this.context = context;
        this.userNameInput = userNameInput;
        this.passwordInput = passwordInput;
        this.dropdownButton = dropdownButton;
    }

    @Override
    public int getCount()
    {
        return accounts.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the account name; the listeners read names from
        // accounts directly.
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewgroup)
    {
        // The recycled view argument is never reused, so every call builds a new row and new
        // listeners.
        LinearLayout linearlayout = new LinearLayout(context);
        linearlayout.setGravity(Gravity.CENTER_VERTICAL);
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when the package
        // has no such resource.
        int backgroundId = context.getResources().getIdentifier("wplogin_et_dialog_bg2", "drawable", context.getPackageName());
        linearlayout.setBackgroundResource(backgroundId);
        // Row height is taken from loginFloatWindow.dropdownOffset.
        linearlayout.setLayoutParams(new android.widget.AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, loginFloatWindow.dropdownOffset));
        TextView textview = new TextView(context);
        textview.setSingleLine(true);
        textview.setTextColor(Color.BLACK);
        textview.setText(String.valueOf(accounts.get(position)));
        textview.setTextAppearance(context, android.R.style.TextAppearance_Small_Inverse);
        // Indents the name 36 px past the password field's left padding so it lines up with text
        // typed in that field.
        textview.setPadding(36 + loginFloatWindow.passwordField.getPaddingLeft(), 0, 0, 0);
        ImageView imageview = new ImageView(context);
        int deleteIndex = context.getResources().getIdentifier("wplogin_pop_names_delete", "drawable", context.getPackageName());
        imageview.setBackgroundResource(deleteIndex);
        LinearLayout imgLayout = new LinearLayout(context);
        imgLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imgLayout.setPadding(0, 0, 10, 0);
        imgLayout.addView(imageview);
        LinearLayout nameArea = new LinearLayout(context);
        // nameArea and deleteArea both take weight 1 and split the row in half. One aligns left
        // and the other aligns right, which puts the icon at the row's right end.
        nameArea.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        nameArea.setGravity(Gravity.LEFT);
        LinearLayout deleteArea = new LinearLayout(context);
        deleteArea.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
        deleteArea.setGravity(Gravity.RIGHT);
        nameArea.addView(textview);
        deleteArea.addView(imgLayout);
        linearlayout.addView(nameArea);
        linearlayout.addView(deleteArea);
        linearlayout.setOnClickListener(new AccountItemClickListener(this, position));
        // The listener sits on the padded icon wrapper, so its 10 px right padding is part of the
        // touch target.
        imgLayout.setOnClickListener(new AccountDeleteListener(this, position));
        return linearlayout;
    }
}
