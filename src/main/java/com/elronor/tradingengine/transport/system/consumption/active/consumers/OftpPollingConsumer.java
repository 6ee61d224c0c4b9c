package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.system.production.ProductionManager;

import org.apache.log4j.Logger;

/**
 * This class is responsible for OFTP polling consumption. Instead of consuming
 * a message itself, it submits a poll production request for the remote OFTP
 * exchange point.
 */
public class OftpPollingConsumer extends Consumer {

  /**
   * Logger
   */
  private static final Logger logger = Logger
      .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.OftpPollingConsumer");

  /**
   * Constructor
   */
  public OftpPollingConsumer(OftpPollingExchangePoint exchangePoint) throws TransportException {
    // No transport client is created. This consumer only submits poll production requests, so
    // connect, delete and disconnect have nothing to act on.
    super(exchangePoint);
  }

  /**
   * Returns false because this Consumer is not pollable.
   * 
   * @return isPollable Returns false
   */
  public boolean isPollable() {
    // Always false. The work is done in consume(), not through a file listing.
    return false;
  }

  /**
   * Returns the maximum amount of files retrieved per interval
   * 
   * @return The maximum number of transfers per polling interval
   * @see com.elronor.collaboration.transport.properties.ConsumptionProperties
   */
  public int getMaxXfersPerPollingInterval() {
    int result = getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
    logger.debug("getMaxXfersPerPollingInterval(): " + result);
    return result;
  }

  /**
   * Does nothing
   */
  public void connect() throws UnableToConnectException, UnableToAuthenticateException {

  }

  /**
   * Submits a poll production request for the remote OFTP exchange point on
   * behalf of the owning party.
   *
   * @return null, since no message is consumed directly
   * @throws UnableToConsumeException, FileNotFoundException
   */
  @Override
  public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {
    // The cast matches the only constructor, which takes an OftpPollingExchangePoint.
    OftpPollingExchangePoint ep = ((OftpPollingExchangePoint) getExchangePoint());
    // The request targets the remote exchange point configured to be polled, not this one. It is
    // submitted under the object ID of the owning party's identity.
    ProductionManager.getInstance().submitPollProductionRequest(
        ep.getOwningParty().getIdentity().getObjectId(), ep.getRemoteOftpExchangePointToPoll(), 1);

    // Always null. No TransportMessage is produced here.
    return null;
  }

  /**
   * Does nothing
   */
  public void delete() throws UnableToDeleteException, FileNotFoundException {

  }

  /**
   * Does nothing
   */
  public void disconnect() throws UnableToDisconnectException {

  }
}
