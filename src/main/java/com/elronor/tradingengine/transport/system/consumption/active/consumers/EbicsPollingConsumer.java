package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.ebics.EbicsPollingExchangePoint;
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
 * A class for consuming files from EBICS polling exchangePoint. Submits a
 * poll production request to retrieve the message from the remote server.
 *
 */
public class EbicsPollingConsumer extends Consumer {

    ///////////////////////////////////////////////////
    //
    // CONSTANT, GLOBAL VARIABLE AND HELPER DECLARATIONS
    //
    ///////////////////////////////////////////////////

    /**
     * The <code>Logger</code> for this class.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.EbicsPollingConsumer");

    /**
     * Reference to the exchange point.
     */
    EbicsPollingExchangePoint exchangePoint;

    ///////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////

    /**
     * The constructor.
     *
     * @param exchangePoint
     * @throws TransportException
     */
    public EbicsPollingConsumer(EbicsPollingExchangePoint exchangePoint)
            throws TransportException {
        // The base constructor throws IllegalArgumentException for a null exchange point or null
        // consumption props, before this field is assigned.
        super(exchangePoint);
        // This is a typed copy of the exchange point for consume(); it is the same object the base
        // class holds.
        this.exchangePoint = exchangePoint;
    }

    ///////////////////////////////////////////////////
    //
    // BUSINESS METHODS - PUBLIC
    //
    ///////////////////////////////////////////////////

    /**
     * Returns whether this <code>Consumer</code> is pollable.
     *
     * @return boolean
     */
    @Override
    public boolean isPollable() {
        // This consumer is not pollable. poll() returns null, and connect() and disconnect() do
        // nothing, so the base connected flag stays false.
        return false;
    }

    /**
     * Returns the number of <code>TransportMessages</code> that should be
     * downloaded per polling invocation.
     *
     * @return int
     */
    @Override
    public int getMaxXfersPerPollingInterval() {
        // The consumption props are non-null here because the base constructor checked them.
        int result = getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
        if (logger.isDebugEnabled()) {
            logger.debug("getMaxXfersPerPollingInterval(): " + result);
        }

        return result;
    }

    /**
     * Opens a connection to the destination <code>Transporter</code>.
     *
     * @throws UnableToConnectException
     * @throws UnableToAuthenticateException
     */
    @Override
    public void connect() throws UnableToConnectException, UnableToAuthenticateException {
    }

    /**
     * Polls the <code>Transporter</code>; this consumer returns no file descriptions.
     */
    @Override
    public HashSet<ConsumptionFileDescription> poll()
            throws UnableToConsumeException {
        if (logger.isDebugEnabled()) {
            logger.debug("poll()");
        }
        // This returns null, not an empty set; no remote listing is done.
        return null;
    }

    /**
     * Consumes a <code>TransportMessage</code> from the <code>Transporter</code>. For non-integration exchange points the
     * <code>DataStoreIdentity</code> of the owning party is retrieved and used to submit a new poll production request.
     *
     * @return <code>TransportMessage</code>
     */
    @Override
    public TransportMessage consume() throws UnableToConsumeException,
            FileNotFoundException {
        DataStoreIdentity localIdentity = null;
        // Integration exchange points submit nothing, so consume() has no effect for them.
        // Otherwise each call submits one poll production request for the owning party.
        if (!exchangePoint.isIntegration()) {
            localIdentity = exchangePoint.getOwningParty().getIdentity();
            ProductionManager.getInstance().submitPollProductionRequest(localIdentity.getObjectId(), exchangePoint, 1);
        }
        // This always returns null; any message is delivered through the submitted request.
        return null;
    }

    /**
     * Deletes the file.
     *
     * @throws UnableToDeleteException
     * @throws FileNotFoundException
     */
    @Override
    public void delete() throws UnableToDeleteException,
            FileNotFoundException {

    }

    /**
     * Performs any cleanup specific to the <code>Transporter</code>, like closing open connections.
     *
     * @throws UnableToDisconnectException
     */
    @Override
    public void disconnect() throws UnableToDisconnectException {
    }
}
