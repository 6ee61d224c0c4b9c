/*
 * Adapts a client obtained from a factory to the consumer contract. The constructor turns the
 * exchange point into settings and builds the client; every later call forwards to that client and
 * publishes transport events around connects, transfers and disconnects. Callers are expected to
 * connect() before poll, consume or delete, and to disconnect() at the end. connect() and
 * disconnect() return at once when the connected state already matches. The client URL is read
 * once at construction and is used only in log text.
 */
package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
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
import com.elronor.tradingengine.transport.pluggable.PluggableFactory;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.tradingengine.transport.pluggable.api.PluggableSettings;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PluggableConsumer extends Consumer {
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.consumers.PluggableConsumer");

    /**
     * Held with its specific type so getMaxXfersPerPollingInterval() can read the consumption
     * properties; the same object is also handed to the base class.
     */
    PluggableExchangePoint exchangePoint;
    PluggableClient pluggableClient;
    String clientUrl;

	/**
	 * Any exception from building the settings or the client, checked or not, is logged and
	 * rethrown as a TransportException whose message carries the cause's text.
	 */
	public PluggableConsumer(PluggableExchangePoint exchangePoint) throws TransportException {
		super(exchangePoint);
		this.exchangePoint =  exchangePoint;

		// prepare PluggableClientSettings
		try {
			PluggableSettings pluggableClientSettings =
					  TransportSettingsBuilder.getSettings(exchangePoint);

			pluggableClient = PluggableFactory.getInstance().createPluggableClient(pluggableClientSettings);
			clientUrl = pluggableClient.getUrl();

		} catch (Exception e) {
			String msg = "Error creating PluggableClient: " + e.toString();
			logger.error(msg, e);
			throw new TransportException(msg, e);
		}

	}

	@Override
	public boolean isPollable() {
		logger.debug("Calling isPollable() method for pluggable client having url: " + clientUrl);
		// Pollability is decided by the client, not by exchange point settings, and poll() asks it
		// again on each call.
		boolean pollable = pluggableClient.isPollable();
		logger.debug("isPollable() returned: " + pollable);
		return pollable;
	}

	@Override
	public int getMaxXfersPerPollingInterval() {
		int maxXfersPerPollingInterval = exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval();
		if (logger.isDebugEnabled()) {
			logger.debug("getMaxXfersPerPollingInterval()=" + maxXfersPerPollingInterval);
		}
		return maxXfersPerPollingInterval;
	}

	@Override
	public void connect() throws UnableToConnectException, UnableToAuthenticateException {
		// Repeated calls while connected do nothing, so no duplicate connection events are
		// published.
		if (isConnected()) {
			return;
		}

		// The initiated event goes out before the base class connect. The established event is
		// published after the client connects but before authenticate(), so a failed
		// authentication still comes after an established event.
		publishEvent(EventType.Messaging_Transport_ConnectionInitiated);
		super.connect();

		if (logger.isDebugEnabled()) {
			logger.debug("Calling connect() method for pluggable client having url:" + clientUrl);
		}

		pluggableClient.connect();
		publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
		if (logger.isDebugEnabled()) {
			logger.debug("Calling authenticate() method for pluggable client having url: " + clientUrl);
		}

		pluggableClient.authenticate();
	}

	@Override
	public HashSet<ConsumptionFileDescription> poll() throws UnableToConsumeException {
		// A non-pollable client gets a warning and an empty set rather than an exception, so a
		// polling loop simply sees no files.
		if (isPollable()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Calling list() method for pluggable client having url: " + clientUrl);
			}

			String[] fileNames = pluggableClient.list();
			// The set is sized to the listing, and each name becomes one description; for example,
			// a listing of three names leads to three add() calls.
			HashSet<ConsumptionFileDescription> files = new HashSet<ConsumptionFileDescription>(fileNames.length);

			for (String fileName : fileNames) {
				files.add(new ConsumptionFileDescription(fileName));
			}

			return files;
		}

		logger.warn("Warning: poll() called for nonpollable pluggable transport");
		return new HashSet<ConsumptionFileDescription>();
	}

	@Override
	public TransportMessage consume(String filename) throws UnableToConsumeException,
            FileNotFoundException {
		publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
		logger.debug("Calling consume() method for pluggable transport having url: " + clientUrl);
		// A fresh message object is passed in for the client to fill, and the result is cast back,
		// so the client must return a PluggableMessageImpl or null.
		PluggableMessageImpl pluggableMessageImpl = 
				(PluggableMessageImpl) pluggableClient.consume(new PluggableMessageImpl(), filename);

		// log metadata
		if (pluggableMessageImpl != null) {
			Map metadataMap = pluggableMessageImpl.getMetadata();
			if (metadataMap != null && logger.isDebugEnabled()) {
				logger.debug("Consumed message contained a metadata map with " + metadataMap.size() + " item(s):");
				// Entries are numbered from 1, so a map with two entries logs lines starting "1."
				// and "2."; keys and values are cast to String.
				int i = 1;
				for (Iterator it = metadataMap.entrySet().iterator(); it.hasNext(); i++) {
					Map.Entry entry = (Map.Entry) it.next();
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					logger.debug(i + ".  " + key + "=\"" + value + "\"");
				}
			}
		}

		publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
		return pluggableMessageImpl;
	}

	@Override
	public TransportMessage consume() throws UnableToConsumeException, FileNotFoundException {
		// Delegates with a null name and leaves it to the client to decide what a null name means.
		return consume(null);
	}

	@Override
	public void delete(String filename) throws UnableToDeleteException, FileNotFoundException {
		logger.debug("Calling delete() method for pluggable transport having url: " + clientUrl);
		pluggableClient.delete(filename);
	}

	@Override
	public void delete() throws UnableToDeleteException, FileNotFoundException {
		// Delegates with a null name and leaves it to the client to decide what to delete.
		delete(null);
	}

	@Override
	public void disconnect() throws UnableToDisconnectException {
		if (!isConnected()) {
			return;
		}

		// The base class is told first, then the closed event is published, then the client
		// disconnects, so a failing client disconnect still follows a published closed event.
		super.disconnect();
		publishEvent(EventType.Messaging_Transport_ConnectionClosed);
		logger.debug("Calling disconnect() method for pluggable transport having url: " + clientUrl);
		pluggableClient.disconnect();
	}
}
