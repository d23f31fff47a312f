package com.torsaria.login.codec;

/**
 * Data for a password change request. alias, nickname and retryCount have no setters in this
 * class, so they keep their default null or 0.
 */
public class AccountInfo
{
  private String account;
  private String alias;
  private String encodedAccount;
  private String nickname;
  private String newPassword;
  private String oldPassword;
  private int retryCount;

  public String getAccount()
  {
    return this.account;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public String getEncodedAccount()
  {
    return this.encodedAccount;
  }

  public String getNewPassword()
  {
    return this.newPassword;
  }

  public String getOldPassword()
  {
    return this.oldPassword;
  }

  public int getRetryCount()
  {
    return this.retryCount;
  }

  public String getNickname()
  {
    return this.nickname;
  }

  public void setEncodedAccount(String encodedAccount)
  {
    this.encodedAccount = encodedAccount;
  }

  public void setAccount(String account)
  {
    this.account = account;
  }

  public void setOldPassword(String oldPassword)
  {
    this.oldPassword = oldPassword;
  }

  public void setNewPassword(String newPassword)
  {
    this.newPassword = newPassword;
  }
}
