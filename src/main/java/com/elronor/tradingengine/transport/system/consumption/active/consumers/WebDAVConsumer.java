/*
 * Reads files from a WebDAV server through a client built from the exchange point's settings. The
 * exchange point is always treated as pollable: poll() returns the client's listing, and the
 * caller consumes and deletes files by name. connect() only opens the client connection, with no
 * separate authenticate step. Both connect() and disconnect() return at once when the connected
 * state already matches. Whether a file is deleted after reading depends on the exchange point's
 * delete-after-download flag, not on client settings.
 */
package com.elronor.tradingengine.transport.system.consumption.active.consumers;

import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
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
import com.elronor.tradingengine.transport.http.WebDAVClient;
import com.elronor.tradingengine.transport.http.WebDAVClientFactory;
import com.elronor.tradingengine.transport.http.WebDAVClientSettings;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Consumer for WebDAV exchange points.
 */
public class WebDAVConsumer extends Consumer {
    private static final Logger logger =
            Logger.getLogger(WebDAVConsumer.class);

    /**
     * Kept with its specific type so the consumption properties and the delete-after-download flag
     * can be read from it.
     */
    WebDAVExchangePoint exchangePoint;
    WebDAVClient webDAVClient;

    /**
     *
     * @param exchangePoint WebDAVExchangePoint
     * @throws TransportException TransportException
     */
    public WebDAVConsumer(WebDAVExchangePoint exchangePoint) throws TransportException {
		// Any exception while building the settings or the client is logged and wrapped in a
		// TransportException, so construction fails instead of leaving the client unset.
		super(exchangePoint);
		this.exchangePoint = exchangePoint;

		// prepare WebDAVClientSettings
		try {
			WebDAVClientSettings webDAVClientSettings =
					  TransportSettingsBuilder.getSettings(exchangePoint);

			webDAVClient = WebDAVClientFactory.getInstance().createWebDAVClient(webDAVClientSettings);
		} catch (Exception e) {
			logger.error("Error creating WebDAVClient", e);
			throw new TransportException(e);
		}
	}

	@Override
	public boolean isPollable() {
		logger.debug("isPollable(): true");
		// Always true, whatever the exchange point's settings are.
		return true;
	}

	@Override
	public int getMaxXfersPerPollingInterval() {
		logger.debug("getMaxXfersPerPollingInterval()");
		return exchangePoint.getConsumptionProps().getMaxXfersPerPollingInterval();
	}

	@Override
	public void connect() throws UnableToConnectException, UnableToAuthenticateException {
		if (isConnected()) {
			return;
		}

		publishEvent(EventType.Messaging_Transport_ConnectionInitiated);
		super.connect();
		// The established event follows the client connect directly, because no authenticate call
		// is made here.
		webDAVClient.connect();
		publishEvent(EventType.Messaging_Transport_ConnectionEstablished);
	}

    /**
     *
     * @return HashSet<ConsumptionFileDescription>
     * @throws UnableToConsumeException UnableToConsumeException
     */
    @Override
    public HashSet<ConsumptionFileDescription> poll() throws UnableToConsumeException {
		// The client's set is returned as it is, with no wrapping of names in this method.
		return webDAVClient.list();
	}

    /**
     *
     * @param filename String
     * @return TransportMessage
     * @throws UnableToConsumeException UnableToConsumeException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public TransportMessage consume(String filename) throws UnableToConsumeException, FileNotFoundException {
		publishEvent(EventType.Messaging_Transport_InputTransferInitiated);
		// Events bracket the transfer; if receive() throws, the completed event is not published.
		TransportMessage transportMessage = webDAVClient.receive(filename);
		publishEvent(EventType.Messaging_Transport_InputTransferCompleted);
		return transportMessage;
	}

    /**
     *
     * @param filename String
     * @throws UnableToDeleteException UnableToDeleteException
     * @throws FileNotFoundException FileNotFoundException
     */
    @Override
    public void delete(String filename) throws UnableToDeleteException, FileNotFoundException {
		// With delete-after-download off, the file stays on the server.
		if (exchangePoint.isDeleteAfterDownload()) {
			webDAVClient.delete(filename);
		}
	}

    /**
     *
     * @throws UnableToDisconnectException UnableToDisconnectException
     */
    @Override
    public void disconnect() throws UnableToDisconnectException {
		if (!isConnected()) {
			return;
		}

		// The base class is told first, and the closed event goes out before the client
		// disconnects, so a failing client disconnect still follows a published closed event.
		super.disconnect();
		publishEvent(EventType.Messaging_Transport_ConnectionClosed);
		webDAVClient.disconnect();
	}
}
