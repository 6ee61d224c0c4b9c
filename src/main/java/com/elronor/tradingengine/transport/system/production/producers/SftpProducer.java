package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.Metadata;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.sftp.SftpClient;
import com.elronor.tradingengine.transport.sftp.SftpClientCache;
import com.elronor.tradingengine.transport.sftp.SftpClientFactory;
import com.elronor.tradingengine.transport.sftp.SftpClientSettings;
import com.elronor.tradingengine.transport.sftp.SftpMessage;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Delivers messages over SFTP, optionally reusing cached clients for sequenced messages.
 */
public class SftpProducer extends AbstractProducer {

	private SftpClientSettings settings;

	private static final Logger logger = Logger.getLogger(SftpProducer.class);

	/**
	 * @param settings
	 *            the SFTP client settings
	 */
	public SftpProducer(SftpClientSettings settings) {

		this.settings = settings;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.tradingengine.transport.system.production.producers.Producer#setConnectionId(java.lang.String)
	 */
	@Override
	public void setConnectionId(String connectionId) throws TransportException {

		// Always throws; connection reuse is handled by SftpClientCache, not by connection ids.
		throw new TransportException(SftpProducer.class.getName() + " does not support reusable connections");
	}

	/**
	 * Attempts to produce a message.
	 * 
     * @param message
     *            the message
     * @return null
     * @throws TransportException
     *             the transport exception
     */
    @Override
    public Message produce(Message message) throws TransportException {

		String url = message.getProductionExchangePoint().getUrl();
		TransportClient client = null;
		// The cache is used only for messages with a sequence id and only when the cache is
		// enabled.
		boolean useCache = MessageHelper.getMessageSequenceId(message) != null && SftpClientCache.getInstance().isCachedEnabled();
		// The key combines the URL and user name, so the same URL with another user gets a
		// separate client, e.g. "<url>:alice" and "<url>:bob".
		String cacheKey = url + ":" + settings.getUserName();
		try {
			// publish to the bus a connection start event
			Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, url);

			// attempt a connection to the remote receiver
			client = connect(cacheKey, useCache);

			// if still alive publish event of connection established
			Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, url);

			if (useCache) {
				// A cached client can be shared by concurrent productions with the same key, so
				// sends on it are serialized.
				synchronized (client) {
					try {
						// publish to the bus the start of delivery of the
						// produced message
						Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);

						// send the message
						send(client, message);

						// publish to the bus the end of delivery of the
						// produced message
						Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);
					}
					catch (TransportException te) {
						// A failed send evicts the cached client so the next message reconnects;
						// it is not disconnected here.
						SftpClientCache.getInstance().removeSftpClient(cacheKey);
						throw te;
					}
				}
			}
			else {
				// publish to the bus the start of delivery of the
				// produced message
				Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, url);

				// send the message
				send(client, message);

				// publish to the bus the end of delivery of the
				// produced message
				Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, url);

			}
		}
		finally {
			try {
				// disconnect
				if (!useCache) {
					disconnect(client);
				}
			}
			catch (TransportException ignore) {
			}

			// in any case publish connection closing result
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, url);

		}
		return null;
	}

	/**
	 * Connect.
	 * 
	 * @param key
	 *            the connection cache key
	 * @param userCache
	 *            true if SftpClientCache is configured
	 * @return the transport client
	 * @throws TransportException
	 */
    protected TransportClient connect(String key, boolean userCache) throws TransportException {
		SftpClient client;
		if (userCache) {
			// The lookup without the lock is repeated under the lock, so only one thread creates
			// and caches a client per key.
			client = SftpClientCache.getInstance().getSftpClient(key);
			if (client == null) {
				SftpClientCache.getInstance().getLock();
				try {
					client = SftpClientCache.getInstance().getSftpClient(key);
					if (client == null) {
						client = SftpClientFactory.getInstance().createSftpClient(settings);
						client.connect();
						authenticateOrDisconnect(client);
						// A client is cached only after connect and authenticate both succeed.
						SftpClientCache.getInstance().setSftpClient(key, client);
					}
				}
				finally {
					SftpClientCache.getInstance().releaseLock();
				}
			}
		}
		else {
			client = SftpClientFactory.getInstance().createSftpClient(settings);

			// connect to the remote sftp server
			client.connect();

			// authenticate against the sftp server
			authenticateOrDisconnect(client);
		}

		return client;
	}

	protected void authenticateClient(SftpClient client) throws TransportException {

		// authenticate against the sftp server
		client.authenticate();

	}

	private void authenticateOrDisconnect(SftpClient client) throws TransportException {
		boolean authenticated = false;
		try {
			authenticateClient(client);
			authenticated = true;
		}
		finally {
			if (!authenticated) {
				try {
					disconnect(client);
				}
				catch (TransportException ignore) {
				}
			}
		}
	}

	/**
	 * Send.
	 * 
	 * @param client
	 *            the client
	 * @param message
	 *            the message
	 * @throws TransportException
	 *             the transport exception
	 */
    protected void send(TransportClient client, Message message) throws TransportException {

		// Prepare a protocol specific message
		SftpMessage sftpMessage = new SftpMessage();

		// take all metadata from the core message
		Iterator i = message.getMetadataMap().iterator();
		// Metadata is copied before data, filename and core id are set.
		while (i.hasNext()) {
			Metadata metadata = (Metadata) i.next();
			sftpMessage.setMetadata(metadata.getName(), metadata.getValue());
		}

		// set the content
		sftpMessage.setData(message.getContent());

		// set the filename
		sftpMessage.setFilename(message.getProductionFilename());

		// set the core id
		sftpMessage.setCoreId(message.getCoreId());

		// produce now !
		((SftpClient) client).send(sftpMessage);

		// set the filename into the transfer message
		message.setProductionFilename(sftpMessage.getFilename());

	}

	/**
	 * Disconnect.
	 * 
	 * @param client
	 *            the client
	 * @throws TransportException
	 *             the transport exception
	 */
	protected void disconnect(TransportClient client) throws TransportException {

		// The client is null when connect failed before returning.
		if (client != null) {
			((SftpClient) client).disconnect();

		}
	}
}
