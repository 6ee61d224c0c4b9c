/*
 * Reports a failure to set up the POP client factory or to create a client, as a transport server
 * exception.
 */
package com.elronor.tradingengine.transport.email.pop;

import com.elronor.tradingengine.transport.TransportServerException;

public class PopClientFactoryException
  extends TransportServerException
{
  public PopClientFactoryException() {}
  
  public PopClientFactoryException(String message)
  {
    super(message);
  }
  
  public PopClientFactoryException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public PopClientFactoryException(Throwable cause)
  {
    super(cause);
  }
}
