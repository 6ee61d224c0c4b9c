package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.pop.PopExchangePoint;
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
import com.elronor.tradingengine.transport.email.pop.PopClient;
import com.elronor.tradingengine.transport.email.pop.PopClientFactory;
import com.elronor.tradingengine.transport.email.pop.PopClientSettings;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * POP consumer. It is never pollable: messages are read one by one in server order, by index 1..N,
 * and deletions are deferred until disconnect.
 */
public class PopConsumer extends Consumer {
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.PopConsumer");

    PopClient popClient;

    // Pop Consume() protocol: consume() consecutively (1,N);
    //   emails,messages can be deleted in any subsequent calls.
    // number of msgs, starting from 1
    private int consumeIndex = 1;
    /**
     * Recreated on every connect(), so delete() requires a prior connect().
     */
    private HashSet<Integer> messagesIDsToDelete = null;
    /**
     * A snapshot taken at connect(); messages that arrive later are seen only after the next
     * connect().
     */
    private int numMessagesAvailable = 0;

    public PopConsumer(PopExchangePoint exchangePoint) throws TransportException {
		super(exchangePoint);

		// prepare PopClientSettings
		PopClientSettings popClientSettings =
				  TransportSettingsBuilder.getSettings(exchangePoint);

		try {
			popClient = PopClientFactory.getInstance().createPopClient(popClientSettings);
		} catch (Exception e) {
			logger.error("Error creating PopClient", e);
			throw new TransportException(e);
		}
	}

	/**
	 * Return true if this transport is able to poll or list
	 * a remote filesystem.
	 * 
	 * @return true if this transport is pollable
	 */
	@Override
	public boolean isPollable() {
		if (logger.isDebugEnabled()) {
			logger.debug("isPollable() false");
		}
		// Always false, so POP messages are reached only through consume().
		return false;
	}

	@Override
	public int getMaxXfersPerPollingInterval() {
		if (logger.isDebugEnabled()) {
			logger.debug("getMaxXfersPerPollingInterval() " + getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval());
		}
		return getExchangePoint().getConsumptionProps().getMaxXfersPerPollingInterval();
	}

	@Override
	public void connect() throws UnableToConnectException, UnableToAuthenticateException {
		if (isConnected()) {
			return;
		}

		super.connect();
		publishEvent(EventType.Messaging_Transport_ConnectionInitiated);
		popClient.connect();
		publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
		popClient.authenticate();

		// get number of messages
		consumeIndex = 1;
		messagesIDsToDelete = new HashSet<Integer>();
		try {
			numMessagesAvailable = popClient.getNumberOfMessages();
			if (logger.isDebugEnabled()) {
				logger.debug("numMessagesAvailable=" + numMessagesAvailable);
			}
		} catch (TransportException e) {
			// A failure to count messages is reported as a connect failure.
			throw new UnableToConnectException(e);
		}
	}

    /**
     * Consume message from POP Server.
     *
     * @return TransportMessage instance
     * @throws UnableToConsumeException UnableToConsumeException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {
		TransportMessage result = null;
		
		// Returns null once every counted message has been read. For example, with 3 messages,
		// calls 1 to 3 retrieve indexes 1, 2 and 3, and the fourth returns null. With 0 messages,
		// the first call returns null.
		if (consumeIndex <= numMessagesAvailable) {
			publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
			// we don't use the filename to consume pop messages
			result = popClient.retrieveSingleMessage(consumeIndex++);
			// The index was advanced before the retrieval ran, so a failed retrieval still moves
			// on. That message is skipped this session, and without delete() it stays on the
			// server.
			publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
			if (logger.isDebugEnabled()) {
				logger.debug("got message, index=" + (consumeIndex - 1));
			}
		}
		
		return result;
	}

    /**
     * Marks the last consumed message for deletion on disconnect.
     *
     * @throws UnableToDeleteException UnableToDeleteException
     */
    @Override
	public void delete() throws UnableToDeleteException {
		// Marks consumeIndex - 1, the last index handed out. Called before any consume(), it marks
		// 0, which disconnect() never visits. Marking the same index twice has no extra effect.
		messagesIDsToDelete.add(Integer.valueOf(consumeIndex  - 1));
		if (logger.isDebugEnabled()) {
			logger.debug("Message at index:" + (consumeIndex - 1) + " added to messages to delete list.");
		}
	}

    /**
     *
     * @param dispatchError Exception
     * @param consumptionCycleMayContinue boolean
     * @throws TransportException TransportException
     */
    @Override
	public void handleExceptionDuringDispatch(Exception dispatchError, boolean consumptionCycleMayContinue) throws TransportException {
		// Only logs. It never throws, whatever consumptionCycleMayContinue says.
		if (logger.isInfoEnabled()) {
			logger.info("handleExceptionDuringDispatch() consumptionCycleMayContinue=" + consumptionCycleMayContinue + "; " +
					dispatchError.getClass().getName() + " " + dispatchError.getMessage());
		}
	}

    /**
     * Deletes all Emails or messages marked for delete
     * prior to disconnect.
     *
     * @throws UnableToDisconnectException UnableToDisconnectException
     */
    @Override
    public void disconnect() throws UnableToDisconnectException {
		if (!isConnected()) {
			return;
		}

		// number of emails or messages
		if (logger.isDebugEnabled()) {
			logger.debug("Disconnect here; messages =" + (consumeIndex-1) + ", messagesToDelete=" + messagesIDsToDelete.size());
		}

		// delete the emails marked for deletion
		int index;
		// Visits every index retrieved this session, 1..consumeIndex-1. For example, after 3
		// messages with delete() on 1 and 3, it deletes 1 and 3 and warns for 2. This runs before
		// popClient.disconnect() while the session is still open. A failed delete is logged so the
		// remaining deletes and the disconnect still run.
		for (index = 1 ; index < consumeIndex ; ++index) {
			if (!messagesIDsToDelete.contains(Integer.valueOf(index))) {
				logger.warn("Delete() not called on message index:" + index + ", leaving message on server.");
			} else {
				if (logger.isDebugEnabled()) logger.debug("Delete pop email " + index);
				try {
					popClient.deleteSingleMessage(index);
				} catch (UnableToDeleteException e) {
					logger.warn("Unable to delete message with index: " + index + ". Because " + e.getClass().getSimpleName() + "; " + e.getMessage());
				}
			}
		}

		super.disconnect();
		popClient.disconnect();
		publishEvent(EventType.Messaging_Transport_ConnectionClosed);
	}
}
