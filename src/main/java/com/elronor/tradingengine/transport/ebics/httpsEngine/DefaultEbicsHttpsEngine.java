/*
 * Adapts the project's HttpsUrlConnection to the EBICS client's HTTP engine interface. One
 * connection is built per engine from the given settings, and it sends XML. The output and input
 * streams of each request come from that connection, and closeConnection disconnects it.
 */
package com.elronor.tradingengine.transport.ebics.httpsEngine;

import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpClientFactoryException;
import com.elronor.tradingengine.transport.http.HttpsClientSettings;
import com.elronor.tradingengine.transport.http.HttpsUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DefaultEbicsHttpsEngine
  implements ExtendedEbicsHttpEngine
{
  private HttpsUrlConnection connection = null;
  
  public DefaultEbicsHttpsEngine(HttpsClientSettings settings)
    throws HttpClientFactoryException
  {
    this.connection = new HttpsUrlConnection(settings);
    // The connection is told not to close itself so that it stays open until closeConnection
    // disconnects it explicitly.
    this.connection.setCloseConnection(false);
    this.connection.setRequestProperty("Content-Type", "text/xml");
  }
  
  public void closeConnection()
    throws UnableToDisconnectException
  {
    this.connection.disconnect();
  }
  
  public OutputStream getOutputStream(URL url)
    throws IOException
  {
    return this.connection.getOutputStream();
  }
  
  public InputStream getInputStream()
    throws IOException
  {
    return this.connection.getInputStream();
  }
}
