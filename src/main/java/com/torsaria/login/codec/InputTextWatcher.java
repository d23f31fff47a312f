package com.torsaria.login.codec;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the account field built by DialogViewFactory.createAccountInput and runs the given
 * callback on every edit (in the login dialog: clearing the password).
 */
public class InputTextWatcher implements TextWatcher
{
	final DialogViewFactory builder;
	final ActionCallback callback;

	public InputTextWatcher(DialogViewFactory builder, ActionCallback callback)
	{
		this.builder = builder;
		this.callback = callback;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		callback.perform();
	}

	public void afterTextChanged(Editable s)
	{
	}
}
