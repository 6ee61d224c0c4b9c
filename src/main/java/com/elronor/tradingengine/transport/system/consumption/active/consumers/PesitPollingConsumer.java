package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.tradingengine.transport.system.production.ProductionManager;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Consumer responsible for managing Pesit file consumption
 */
public class PesitPollingConsumer extends Consumer {

  private static final Logger logger = Logger
      .getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.PesitPollingConsumer");

  /**
   * Holds the ExchangePoint assigned to this Consumer
   */
  PesitPollingExchangePoint exchangePoint;

  /**
   * PesitPollingConsumer constructor
   * 
   * @param exchangePoint
   *          The PesitPollingExchangePoint associated with this Consumer
   * @throws TransportException
   */
  public PesitPollingConsumer(PesitPollingExchangePoint exchangePoint) throws TransportException {
    super(exchangePoint);
    // Kept as a typed field so consume() can read the Pesit-specific settings without a cast.
    this.exchangePoint = exchangePoint;
  }

  /**
   * Returns false because this Consumer is not pollable.
   * 
   * @return isPollable Returns false.
   */
  public boolean isPollable() {
    // Always false. The work is done in consume().
    return false;
  }

  /**
   * Returns the maximum number of transfers per polling interval
   */
  public int getMaxXfersPerPollingInterval() {
    int result = getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
    if (logger.isDebugEnabled())
      logger.debug("getMaxXfersPerPollingInterval(): " + result);
    return result;
  }

  /**
   * Does nothing
   */
  public void connect() throws UnableToConnectException, UnableToAuthenticateException {

  }

  /**
   * This returns null, not an empty set, so callers must not iterate the result without a null
   * check.
   */
  @Override
  public HashSet<ConsumptionFileDescription> poll() throws UnableToConsumeException {
    if (logger.isDebugEnabled())
      logger.debug("poll()");
    return null;
  }

  /**
   * Submits a poll production request for this exchange point. For integration
   * exchange points the local party is looked up by the Pesit sender routing ID,
   * otherwise the owning party is used.
   * 
   * @return null, since no message is consumed directly
   * @throws UnableToConsumeException
   *           if no party matches the Pesit sender routing ID
   */
  public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {
	  DataStoreIdentity localIdentity;
	  // Integration exchange points resolve the local party from the Pesit sender routing ID. All
	  // other exchange points use the owning party.
	  if(exchangePoint.isIntegration()){
		  try{
			  Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(exchangePoint.getPesitSenderID());
			  // A missing party is raised as a PartyManagerException so it goes through the same
			  // wrapping below as a lookup failure.
			  if(party == null)
				  throw new PartyManagerException("No matching Party found for Pesit Sender Routing ID  - " + exchangePoint.getPesitSenderID());
			  localIdentity = party.getIdentity();
		}
		catch(PartyManagerException e){
			// Every lookup failure reaches the caller as an UnableToConsumeException carrying the
			// original message and cause.
			throw new UnableToConsumeException(e.getMessage(), e);
		}
	  }
	  else{
		  localIdentity = exchangePoint.getOwningParty().getIdentity();
	  }
	  // Unlike the OFTP consumer, the request targets this exchange point itself, under the
	  // resolved local identity.
	  ProductionManager.getInstance().submitPollProductionRequest(localIdentity.getObjectId(), exchangePoint, 1);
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
