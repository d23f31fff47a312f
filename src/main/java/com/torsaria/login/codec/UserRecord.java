package com.torsaria.login.codec;

/**
 * One account file record "name,password,userId" as FileStorage.parseRecord splits it: the
 * password is the second field and the server's account id the third.
 */
public class UserRecord
{
	private String password;
	private String userId;

	public UserRecord(String name, String password, String userId)
	{
		this.password = password;
		this.userId = userId;
	}

	public String getPassword()
	{
		return password;
	}

	public String getUserId()
	{
		return userId;
	}
}
