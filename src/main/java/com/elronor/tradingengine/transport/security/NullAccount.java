package com.elronor.tradingengine.transport.security;

/**
 * The Class NullAccount.
 *
 */
public class NullAccount extends Account
{
  /**
   * Constructor.
   * Creates a null Account object.
   */
  public NullAccount() {
    // Passes empty strings for both Account constructor arguments; isNull() always returns true.
    super("","");
  }

  /**
   * Method isNull.
   * @return boolean
   * @see com.elronor.tradingengine.transport.security.Account#isNull()
   */
  @Override
  public boolean isNull()
  {
    return true;
  }
}
