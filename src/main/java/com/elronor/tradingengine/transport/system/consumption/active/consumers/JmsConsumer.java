package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.jms.JmsClient;
import com.elronor.tradingengine.transport.jms.JmsClientFactory;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;

import org.apache.log4j.Logger;

/**
 * This class is responsible for JMS consumption. It uses a JMS client for
 * providing the functions of this class.
 */
public class JmsConsumer extends Consumer {

  // Logging
  private static final Logger logger = Logger.getLogger(JmsConsumer.class);

  /**
   * Base client which handles the JMS communication
   *
   * @see JmsClient
   */
  protected JmsClient client;

  /**
   * JmsConsumer constructor
   *
   * @param exchangePoint The JmsExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public JmsConsumer(JmsExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);

    // Create our client
    JmsClientSettings settings = TransportSettingsBuilder.getSettings(exchangePoint);

    try {
      client = JmsClientFactory.getInstance().createClient(settings);
    } catch (Exception e) {
      // The message names the queue utility class from the settings, so the log shows which
      // configuration failed.
      String error = "Error creating JmsClient for " + settings.getQueueUtilClassName();
      logger.error(error, e);
      throw new TransportException(error, e);
    }
  }

  /**
   * Returns the maximum number of transfers per polling interval
   */
  public int getMaxXfersPerPollingInterval() {
    int result = getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
    // The isDebugEnabled guard skips building the message string when debug logging is off.
    if (logger.isDebugEnabled())
      logger.debug("getMaxXfersPerPollingInterval(): " + result);
    return result;
  }

  /**
   * Returns TRUE if this Consumer is polling. This Consumer should never poll,
   * so this method always returns FALSE.
   *
   * @return isPollable Returns false.
   */
  public boolean isPollable() {
    if (logger.isDebugEnabled())
      logger.debug("isPollable(): false");
    // Always false. Messages are taken with consume(), which takes no file name.
    return false;
  }

  /**
   * Calls connect() on the underlying client
   *
   * @throws UnableToConnectException
   * @throws UnableToAuthenticateException
   */
  public void connect() throws UnableToConnectException, UnableToAuthenticateException {

    if (isConnected())
      return;

    // Invoke superclass method
    super.connect();

    // Unlike HttpConsumer, super.connect() runs here before ConnectionInitiated is published.
    publishEvent(EventType.Messaging_Transport_ConnectionInitiated);

    client.connect();

    publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
  }

  /**
   * "Consumes" an object from the MessageQueue
   *
   * @return TransportMessage holding the message from the MessageQueue
   * @see com.elronor.tradingengine.transport.TransportMessage
   * @throws UnableToConsumeException
   */
  public TransportMessage consume() throws UnableToConsumeException {

    publishEvent(EventType.Messaging_Transport_InputTransferInitiated);

    // InputTransferCompleted is published only after retrieve() returns without throwing.
    TransportMessage tm = client.retrieve();

    publishEvent(EventType.Messaging_Transport_InputTransferCompleted);

    return tm;
  }

  /**
   * Deletes the object from the MessageQueue
   *
   * @throws UnableToDeleteException
   */
  public void delete() throws UnableToDeleteException {
    // This takes no argument. The client decides which message is removed.
    client.delete();
  }

  /**
   * Logs the dispatch error and, if the consumption cycle may continue,
   * reconnects the client.
   */
  public void handleExceptionDuringDispatch(Exception dispatchError,
      boolean consumptionCycleMayContinue) throws TransportException {
    if (logger.isInfoEnabled())
      logger.info("handleExceptionDuringDispatch()"
          + " consumptionCycleMayContinue=" + consumptionCycleMayContinue + "; "
          + dispatchError.getClass().getName() + " " + dispatchError.getMessage());

    // Recovery is a full disconnect followed by a connect, which publishes ConnectionClosed,
    // ConnectionInitiated and ConnectionEstablished. When the cycle may not continue, the error is
    // only logged.
    if (consumptionCycleMayContinue) {
      disconnect();
      connect();
    }
  }

  /**
   * Disconnects from the MessageQueue
   */
  public void disconnect() throws UnableToDisconnectException {

    if (!isConnected())
      return;

    // Invoke superclass method
    super.disconnect();

    // The client disconnects before ConnectionClosed is published, so the event goes out only if
    // client.disconnect() returns.
    client.disconnect();

    publishEvent(EventType.Messaging_Transport_ConnectionClosed);
  }
}
