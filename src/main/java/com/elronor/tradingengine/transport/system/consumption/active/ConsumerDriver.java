package com.elronor.tradingengine.transport.system.consumption.active;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;

import org.apache.log4j.Logger;

public abstract class ConsumerDriver {
	
	private static final Logger logger = Logger.getLogger(
			"com.elronor.tradingengine.transport.system.consumption.active.ConsumerDriver");
	
	/**
	 * This is the same "Consumption" prefix that ConsumptionStatsCollector uses; names here are
	 * built from it plus "timer" and the exchange point description.
	 */
	protected static final String METRIC_NAME = "Consumption";
	
	protected Consumer consumer;
	/**
	 * Subclasses remove this id from ExchangePointUsers when they finish.
	 */
	protected DataStoreIdentity exchangePointUserId;
	
	/**
	 * @param consumer to use for the message consumption
	 * @param exchangePointUserId is used during the tracking of exchange points
	 */
	public ConsumerDriver(Consumer consumer, DataStoreIdentity exchangePointUserId) {
		this.consumer = consumer;
		this.exchangePointUserId = exchangePointUserId;
	}

	/**
	 * Connects to the transport.
	 * @throws TransportException when this driver is unable to obtain a connection to the transport
	 */
	protected void connect() throws TransportException {
		try {
			consumer.connect();
		} catch (TransportException e) {
			// Connection failures are published as consume events and then rethrown, so the caller
			// abandons the run.
			e.publishConsumeEvent("Unable to connect to " + consumer.getExchangePoint().toString(),
				consumer.getExchangePoint());
			throw e;
		}
	}

	/**
	 * Disconnects from the transport
	 */
	protected void disconnect() {
		try {
			consumer.disconnect();
		} catch (TransportException e) {
			// Errors are only logged at debug level, so disconnect can be called from finally
			// blocks and more than once without failing the caller.
			logger.debug("Error while disconnecting from " + consumer.getExchangePoint().toString(), e);
		}
	}
	
	/**
	 * @param message to be dispatched to appropriate business logic
	 * @throws MessageDispatchException when is unable to dispatch message
	 */
	protected void dispatchMessage(TransportMessage message) throws MessageDispatchException {
		ExchangePoint exchangePoint = consumer.getExchangePoint();
		MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
		messageDispatcher.dispatch(exchangePoint, message);
	}

}
