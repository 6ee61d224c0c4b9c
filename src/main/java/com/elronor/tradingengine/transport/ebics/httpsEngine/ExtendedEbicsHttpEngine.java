/*
 * Extends the EBICS client's HTTP engine with an explicit closeConnection step that can report a
 * failed disconnect.
 */
package com.elronor.tradingengine.transport.ebics.httpsEngine;

import com.elronor.tradingengine.transport.UnableToDisconnectException;

import de.businesslogics.ebics.client.EbicsHttpEngine;

public abstract interface ExtendedEbicsHttpEngine
  extends EbicsHttpEngine
{
  public abstract void closeConnection()
    throws UnableToDisconnectException;
}
