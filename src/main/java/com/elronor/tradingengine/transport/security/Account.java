package com.elronor.tradingengine.transport.security;

/**
 * The Class Account: user name and password for logging in to a server.
 *
 */
public class Account
{
  private final String username;
  private final String password;

  /**
   * Constructor.
   * @param username the user name
   * @param password the password
   */
  public Account(String username, String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  /**
   * Method isNull.
   * @return boolean true for the NullAccount that stands for "no account"
   */
  public boolean isNull()
  {
    return false;
  }
}
