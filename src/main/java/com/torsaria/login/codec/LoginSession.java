package com.torsaria.login.codec;

import android.content.Context;

/**
 * The account currently logged in, which FileStorage.listOtherUsers leaves out of the list.
 */
public class LoginSession
{
	private static LoginSession instance = null;

	public static LoginSession getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new LoginSession();
		}
		return instance;
	}

	/**
	 * @return the last logged-in user name, or an empty string before the first login
	 */
	public String getCurrentUserName(Context context)
	{
		return InputValidator.getInstance(context).getLastLoginUsername(context);
	}
}
