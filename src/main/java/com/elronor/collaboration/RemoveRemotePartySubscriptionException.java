/*
 * Checked exception that carries only a message text.
 */
package com.elronor.collaboration;

public class RemoveRemotePartySubscriptionException extends Exception
{
  public RemoveRemotePartySubscriptionException(String message)
  {
    super(message);
  }
}
