/*
 * Defines the operations of a POP client over one set of settings that a subclass keeps.
 * PopClientImpl shows the order they rely on: connect, then authenticate, then counting,
 * retrieving or deleting by message number, then disconnect. Each failure is reported as its own
 * transport exception type. PopClientFactory creates instances, either PopClientImpl or a subclass
 * named by a system property.
 */
package com.elronor.tradingengine.transport.email.pop;

import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.email.EmailMessage;

public abstract class PopClient
  implements TransportClient
{
  private PopClientSettings settings;
  
  public PopClient(PopClientSettings settings)
  {
    this.settings = settings;
  }
  
  public PopClientSettings getSettings()
  {
    return this.settings;
  }
  
  public abstract void connect()
    throws UnableToConnectException;
  
  public abstract void authenticate()
    throws UnableToAuthenticateException;
  
  public abstract int getNumberOfMessages()
    throws TransportException;
  
  /**
   * In PopClientImpl, idx is the server's message number and starts at 1.
   */
  public abstract EmailMessage retrieveSingleMessage(int idx)
    throws UnableToConsumeException;
  
  public abstract EmailMessage[] retrieve()
    throws UnableToConsumeException;
  
  public abstract void deleteSingleMessage(int idx)
    throws UnableToDeleteException;
  
  public abstract void delete()
    throws UnableToDeleteException;
  
  public abstract void disconnect()
    throws UnableToDisconnectException;
}
