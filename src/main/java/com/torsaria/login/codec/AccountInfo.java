/*
 * Plain mutable holder for one request's account fields. PasswordSubmitListener fills the account,
 * encodedAccount and both passwords before handing the object to ChangePwdTask; the other fields
 * stay null or zero unless set elsewhere.
 */
package com.torsaria.login.codec;

/**
 * Data for a request: the account and its passwords, and the alias, nickname and retryCount that
 * the notice and rename requests send.
 */
public class AccountInfo
{
  private String account;
  private String alias;
  /**
   * PasswordSubmitListener fills this from FileStorage.readUserId for the typed account, so it is
   * kept apart from account.
   */
  private String encodedAccount;
  private String nickname;
  private String newPassword;
  private String oldPassword;
  /**
   * A primitive int, so it reads 0 until setRetryCount is called.
   */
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

  public void setAlias(String alias)
  {
    this.alias = alias;
  }

  public void setNickname(String nickname)
  {
    this.nickname = nickname;
  }

  public void setRetryCount(int retryCount)
  {
    this.retryCount = retryCount;
  }
}
