/*
 * Only onTextChanged acts, on every edit including text set by code. The other two callbacks are
 * empty.
 */
package com.torsaria.login.dialog;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the register dialog's account field. A changed name keeps dialog.username in step and
 * clears loggingIn, so touching the password field checks the new name again.
 */
public class UsernameWatcher implements TextWatcher
{
	final RegisterDialog owner;

	public UsernameWatcher(RegisterDialog owner)
	{
		this.owner = owner;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// s is the field's whole current text, not just the changed span, so username matches the
		// field after each edit.
		owner.username = s.toString();
		owner.loggingIn = false;
	}

	public void afterTextChanged(Editable s)
	{
	}
}
