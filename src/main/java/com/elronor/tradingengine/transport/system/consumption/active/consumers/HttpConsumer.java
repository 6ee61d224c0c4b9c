package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.http.HttpClient;
import com.elronor.tradingengine.transport.http.HttpClientFactory;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * This class is responsible for Http consumption. It uses a HTTP client for
 * providing the functions of this class.
 */
public class HttpConsumer extends Consumer {

  /**
   * Logger
   */
  private static final Logger logger = Logger
      .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.HttpConsumer");

  /**
   * Holds the ExchangePoint assigned to this Consumer
   */
  HttpExchangePoint exchangePoint;

  /**
   * Base client which handles the HTTP communication
   *
   * @see HttpClient
   */
  HttpClient httpClient;

  /**
   * HttpConsumer constructor
   *
   * @param exchangePoint The HttpExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public HttpConsumer(HttpExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);

    // Kept as a typed field; getMaxXfersPerPollingInterval reads it directly instead of going
    // through getExchangePoint().
    this.exchangePoint = exchangePoint;

    // Any failure while building the settings or the client is logged and rethrown as a
    // TransportException. A constructed HttpConsumer therefore always has a client.
    try {
      httpClient = HttpClientFactory.getInstance().createHttpClient(
          TransportSettingsBuilder.getSettings(exchangePoint));
    } catch (Exception e) {
      logger.error("Error creating HttpClient", e);
      throw new TransportException(e);
    }
  }

  /**
   * HttpConsumer constructor
   *
   * @param exchangePoint The HttpsExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public HttpConsumer(HttpsExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);

    this.exchangePoint = exchangePoint;

    try {
      // HTTPS exchange points get their client from createHttpsClient. In every other way this
      // matches the HTTP constructor.
      httpClient = HttpClientFactory.getInstance().createHttpsClient(
          TransportSettingsBuilder.getSettings(exchangePoint));
    } catch (Exception e) {
      logger.error("Error creating HttpClient", e);
      throw new TransportException(e);
    }
  }

  /**
   * Returns true
   */
  public boolean isPollable() {
    // This is the only consumer here that is pollable. Its files are found by listing them with
    // poll().
    boolean pollable = true;
    logger.debug("isPollable(): " + pollable);
    return pollable;
  }

  /**
   * Returns the maximum amount of files retrieved per interval
   *
   * @return The maximum number of transfers per polling interval
   * @see com.elronor.collaboration.transport.properties.ConsumptionProperties
   */
  public int getMaxXfersPerPollingInterval() {
    logger.debug("getMaxXfersPerPollingInterval()");
    return exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval();
  }

  /**
   * Connects the client to the HTTP server
   */
  public void connect() throws UnableToConnectException, UnableToAuthenticateException {

    // Calling this again while connected does nothing, so the connection events are never
    // published twice.
    if (isConnected())
      return;

    // Here ConnectionInitiated is published before super.connect(). If httpClient.connect()
    // throws, ConnectionEstablished is not published.
    publishEvent(EventType.Messaging_Transport_ConnectionInitiated);

    // Invoke superclass method
    super.connect();

    httpClient.connect();

    publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
  }

  /**
   * Lists all files in the configured Directory Listing Page on the Web Server
   *
   * @return Set List of ConsumerFileDescriptions from which consumableObjects
   *         are selected.
   * @see com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription
   */
  public HashSet<ConsumptionFileDescription> poll() throws UnableToConsumeException {

    // The set is sized to the number of names in the listing. An empty listing gives an empty set,
    // not null.
    String[] fileNames = httpClient.list();
    HashSet<ConsumptionFileDescription> files = new HashSet<ConsumptionFileDescription>(
        fileNames.length);
    for (String fileName : fileNames) {
      files.add(new ConsumptionFileDescription(fileName));
    }
    return files;
  }

  /**
   * Consumes an object from the HTTP Specified Directory Listing Page
   *
   * @param filename The filename
   * @return TransportMessage object which will be persisted and handed off for
   *         processing.
   * @see com.elronor.tradingengine.transport.TransportMessage
   * @throws UnableToConsumeException, FileNotFoundException
   */
  public TransportMessage consume(String filename) throws UnableToConsumeException,
      FileNotFoundException {

    // InputTransferCompleted is published only if httpClient.consume returns. If it throws, only
    // InputTransferInitiated has gone out.
    publishEvent(EventType.Messaging_Transport_InputTransferInitiated);

    TransportMessage transportMessage = httpClient.consume(filename);

    publishEvent(EventType.Messaging_Transport_InputTransferCompleted);

    return transportMessage;
  }

  /**
   * Deletes an object from the HTTP server
   *
   * @throws UnableToDeleteException, FileNotFoundException
   *           <code>UnableToDeleteException</code> is thrown from the
   *           underlying client.
   */
  public void delete(String filename) throws UnableToDeleteException, FileNotFoundException {

    // Deletion goes straight to the client, and no transport event is published.
    httpClient.delete(filename);
  }

  /**
   * Performs a disconnect from the HTTP server
   */
  public void disconnect() throws UnableToDisconnectException {

    // ConnectionClosed is published before httpClient.disconnect() runs. If that call throws, the
    // event and super.disconnect() have already happened.
    if (!isConnected())
      return;

    // Invoke superclass method
    super.disconnect();

    publishEvent(EventType.Messaging_Transport_ConnectionClosed);

    httpClient.disconnect();
  }
}
