/*
 * Only onTextChanged acts. It fires for every edit, including text set by code on the account
 * field.
 */
package com.torsaria.login.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the float login panel's account field: an edited name no longer matches the saved
 * password, so the password field is cleared (the panel twin of the dialog's ClearPasswordCallback).
 */
public class UsernameTextWatcher implements TextWatcher
{
	final LoginFloatWindow owner;

	public UsernameTextWatcher(LoginFloatWindow owner)
	{
		this.owner = owner;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Clearing happens even when an edit restores the earlier name. Changing the password text
		// in turn fires any watcher attached to passwordField.
		owner.passwordField.setText("");
	}

	public void afterTextChanged(Editable s)
	{
	}
}
