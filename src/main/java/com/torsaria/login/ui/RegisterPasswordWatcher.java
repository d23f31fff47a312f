/*
 * onTextChanged does all the work. It fires for each edit and for text set by code.
 */
package com.torsaria.login.ui;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the float register panel's password field: keeps enteredPassword in step with it and
 * takes back the red mark a failed check left on the text.
 */
public class RegisterPasswordWatcher implements TextWatcher
{
	final LoginFloatWindow owner;

	public RegisterPasswordWatcher(LoginFloatWindow owner)
	{
		this.owner = owner;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		owner.enteredPassword = s.toString();
		// Only the text colour is reset. A hint turned red by the empty-password check stays red
		// if the field is emptied again.
		owner.registerPasswordField.setTextColor(Color.BLACK);
	}

	public void afterTextChanged(Editable s)
	{
	}
}
