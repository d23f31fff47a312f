package com.torsaria.login.codec;

/**
 * One account file record "name,password,serverId" as FileStorage.parseRecord splits it. Callers
 * read the password through getId() and the server id through getPassword(), so getId() gives
 * the second field and getPassword() the third.
 */
public class UserRecord
{
	private String id;
	private String password;

	public UserRecord(String name, String id, String password)
	{
		this.id = id;
		this.password = password;
	}

	public String getId()
	{
		return id;
	}

	public String getPassword()
	{
		return password;
	}
}
