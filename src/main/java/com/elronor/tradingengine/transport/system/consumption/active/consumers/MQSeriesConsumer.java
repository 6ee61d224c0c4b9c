package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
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
import com.elronor.tradingengine.transport.mqseries.MQSeriesClient;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientFactory;
import com.elronor.tradingengine.transport.mqseries.MQSeriesClientSettings;

import org.apache.log4j.Logger;

/**
 * This class is responsible for MQSeries consumption. It uses a MQSeries client for
 * providing the functions of this class.
 */
public class MQSeriesConsumer extends Consumer {
  
  /** Logger */
  private static final Logger logger = Logger.getLogger(
    "com.elronor.tradingengine.transport.system.consumption.active.consumers.MQSeriesConsumer");

  /** 
   * Base client which handles the MQSeries communication 
   *
   * @see MQSeriesClient
   */
  MQSeriesClient client;
  
  /**
   * MQSeriesConsumer constructor
   *
   * @param exchangePoint The MQSeriesExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public MQSeriesConsumer(MQSeriesExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);
    
    // Settings are built outside the try block. Only a failure in client creation is logged and
    // wrapped here.
    MQSeriesClientSettings mqSeriesClientSettings =
      TransportSettingsBuilder.getSettings(exchangePoint);

    try {
      client = MQSeriesClientFactory.getInstance().createClient(mqSeriesClientSettings);
    } catch (Exception e) {
      logger.error("Error creating MQSeriesClient", e);
      throw new TransportException(e);
    }
  }
  
  /**
   * MQSeriesConsumer constructor
   *
   * @param exchangePoint The MQSeriesSslExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public MQSeriesConsumer(MQSeriesSslExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);

    MQSeriesClientSettings mqSeriesClientSettings;
    // For SSL exchange points, building the settings can throw CertificateManagementException. It
    // is logged and wrapped in a TransportException, under the same log text as a client creation
    // failure.
    try {
      mqSeriesClientSettings =
        TransportSettingsBuilder.getSettings(exchangePoint);
    } catch(CertificateManagementException cme) {
      logger.error("Error creating MQSeriesClient", cme);
      throw new TransportException(cme);
    }
    
      try {
      // Client creation failures are logged and wrapped in the same way as in the non-SSL
      // constructor.
      client = MQSeriesClientFactory.getInstance().createClient(mqSeriesClientSettings);
    } catch (Exception e) {
      logger.error("Error creating MQSeriesClient", e);
      throw new TransportException(e);
    }
  }
  
  /**
   * Returns false because an MQSeriesConsumer is never pollable.
   *
   * @return isPollable Returns false.
   */
  public boolean isPollable() {
    logger.debug("isPollable()");
    // Always false. Messages come from consume() rather than from a file listing.
    return false;
  }
  
  /**
   * Returns the maximum number of file transfers per interval
   *
   * @return The number of maximum number of transfers per polling interval
   * @see com.elronor.collaboration.transport.properties.ConsumptionProperties
   */
  public int getMaxXfersPerPollingInterval() {
    logger.debug("getMaxXfersPerPollingInterval()");
    return getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
  }
  
  /**
   * Calls connect() on the underlying client
   *
   * @throws UnableToConnectException
   * @throws UnableToAuthenticateException
   */
  public void connect() throws UnableToConnectException, UnableToAuthenticateException {
                                 
    // Calling this again while connected does nothing. super.connect() runs before
    // ConnectionInitiated is published.
    if (isConnected())
      return;

    // Invoke superclass method
    super.connect();
    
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
   * @throws FileNotFoundException
   */
  public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {

    publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
    
    // InputTransferCompleted is published only if retrieve() returns without throwing.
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
   * Do whatever action is necessary, for this transport, if an exception occurs
   * after a TransportMessage has been successfully retrieved and before it's
   * been dispatched downstream.
   * 
   * @param dispatchError Exception which occurred during dispatch
   * @param consumptionCycleMayContinue if TRUE, method may leave resources in
   *          valid state to allow next consumption cycle to execute
   * @throws TransportException
   */
  public void handleExceptionDuringDispatch(Exception dispatchError,
      boolean consumptionCycleMayContinue) throws TransportException {
    // The error's class name and message are logged at info level only. Nothing is rethrown from
    // here.
    if (logger.isInfoEnabled())
      logger.info("handleExceptionDuringDispatch()"
          + " consumptionCycleMayContinue=" + consumptionCycleMayContinue
          + "; " + dispatchError.getClass().getName()
          + " " + dispatchError.getMessage());

    // Unlike JmsConsumer, this backs the work out on the client instead of reconnecting. The
    // argument is this method's qualified name. When the cycle may not continue, nothing is backed
    // out here.
    if (consumptionCycleMayContinue)
      // Roll back
      client.callBackout("MQSeriesConsumer.handleExceptionDuringDispatch");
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
