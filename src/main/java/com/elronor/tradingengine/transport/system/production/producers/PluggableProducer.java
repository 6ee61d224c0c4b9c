package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.pluggable.PluggableFactory;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.tradingengine.transport.pluggable.api.PluggableMessage;
import com.elronor.tradingengine.transport.pluggable.api.PluggableSettings;
import com.elronor.util.VirtualData;

import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The {@code Producer} delivering {@code Message} to a pluggable transport.
 */
public class PluggableProducer extends AbstractProducer {

	private static final Logger logger = Logger.getLogger(PluggableProducer.class.getName());

	/**
	 * Set on each connect() call and read only in log messages.
	 */
	private String clientUrl;
	private PluggableSettings settings;

	/**
	 * Constructor with the pluggable settings.
	 * @param settings the pluggable settings 
	 */
	public PluggableProducer(PluggableSettings settings) {
		this.settings = settings;
	}

	/**
	 * Pluggable connections are not reusable.
	 */
	@Override
	public void setConnectionId(String connectionId) throws TransportException {
		// Always throws; each pluggable production opens and closes its own client.
		throw new TransportException(PluggableProducer.class.getName() + " does not support reusable connections");
	}

	/**
	 * Method that produces a message to a pluggable remote.
	 * @param message the message to be delivered
	 * @return the synchronous reply message, or null if there is none
	 */
	@Override
	public Message produce(Message message) throws TransportException {
		// Determine Exchange Point URL
		String exchangePointUrl = message.getProductionExchangePoint().getUrl();
		if (logger.isDebugEnabled()) {
			logger.debug("PluggableProducer called for pluggable exchange point having url: " + exchangePointUrl);
		}
		// Prepare for connection
		TransportClient client = null;
		Message responseMessage = null;
		// Events go in the order initiated, established, transfer initiated, transfer completed. A
		// failure skips the remaining events, but ConnectionClosed is still published.
		try {
			// publish to the bus a connection start event
			Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, exchangePointUrl);
			// attempt a connection to the remote receiver
			client = connect();

			// if still alive, publish event of connection established
			Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, exchangePointUrl);

			// publish to the bus the start of delivery of the produced message
			Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, exchangePointUrl);

			// produce the message
			responseMessage = produce(client, message);

			// publish to the bus the end of delivery of the produced message
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, exchangePointUrl);

		}
		finally {
			// Disconnect errors are swallowed so they cannot replace the production exception or
			// discard the reply.
			try {
				// disconnect
				disconnect(client);
			}
			catch (TransportException ignore) {
			}
			// in any case publish connection closing result
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, exchangePointUrl);

		}

		return responseMessage;
	}

	/**
	 * Creates the connection and the authentication for a pluggable
	 * @throws TransportException 
	 */
	protected TransportClient connect() throws TransportException {
		// A fresh client is created per production; connect must precede authenticate.
		PluggableClient client = PluggableFactory.getInstance().createPluggableClient(settings);
		clientUrl = client.getUrl();

		// connect to the remote pluggable server
		if (logger.isDebugEnabled()) {
			logger.debug("Calling connect() method for pluggable client having url: " + clientUrl);
		}
		client.connect();

		// authenticate against the pluggable server
		if (logger.isDebugEnabled()) {
			logger.debug("Calling authenticate() method for pluggable client having url: " + clientUrl);
		}
		boolean authenticated = false;
		try {
			client.authenticate();
			authenticated = true;
		}
		finally {
			if (!authenticated) {
				// release the connected client, keeping the authentication error
				try {
					disconnect(client);
				}
				catch (TransportException ignore) {
				}
			}
		}

		return client;
	}

	/**
	 * Pushes the produced message to the remote pluggable server.
	 * @param client the {@code TransportClient} implementation
	 * @param message the message to be delivered
	 */
	protected Message produce(TransportClient client, Message message) throws TransportException {
		logger.debug("Producing message to pluggable transport client having url: " + clientUrl);
		PluggableMessageImpl pluggableMessage = new PluggableMessageImpl();

		// Set the data in the pluggable message
		VirtualData vd = message.getContent();
		pluggableMessage.setData(vd);
		// A null content counts as length 0 for logging only; the pluggable message still receives
		// null.
		long dataLength = (vd == null ? 0 : vd.length());

		// Set the filename in the pluggable message
		String filename = message.getProductionFilename();
		pluggableMessage.setFilename(filename);

		// Set the coreId in the pluggable message
		String coreId = message.getCoreId();
		pluggableMessage.setCoreId(coreId);

		logger.debug("Producing message to pluggable transport: VirtualData.length()=" + dataLength + "; " + " filename=" + filename + "; " + " coreId=" + coreId);

		// Add ALL metadata to the pluggable message
		MetadataMap metadataMap = message.getMetadataMap();
		if (metadataMap != null) {
			logger.debug("Message to be produced contains a metadata map with " + metadataMap.size() + " item(s):");
			int i = 1;
			for (Iterator it = message.getMetadataMap().iterator(); it.hasNext();) {
				Metadata metadata = (Metadata) it.next();
				String name = metadata.getName();
				String value = metadata.getValue();
				logger.debug(i + ".  " + name + "=\"" + value + "\"");
				pluggableMessage.setMetadata(name, value);
				i++;
			}
		}

		// Produce the message to the pluggable system
		PluggableMessage replyPluggableMessage = new PluggableMessageImpl();

		// The client may fill the passed reply, return another object or return null; only the
		// returned value is used.
		replyPluggableMessage = ((PluggableClient) client).produce(pluggableMessage, replyPluggableMessage);

		// Convert response PluggableMessage to a Message
		Message replyMessage = createResponseMessage(message, replyPluggableMessage);

		// Set the filename into the transfer message
		message.setProductionFilename(pluggableMessage.getFilename());

		// The filename was copied back to the engine message above because the client may change
		// it during produce.
		return replyMessage;
	}

	/**
	 * Translate the responding {@code PluggableMessage} into an engine's {@code Message}.
	 * 
	 * @param request       The initiating message object
	 * @param pluggableReplyMessage The response message object
	 * @return the reply message 
	 */
	private Message createResponseMessage(Message request, PluggableMessage pluggableReplyMessage) {
		// No reply means produce(Message) returns null.
		if (pluggableReplyMessage == null) {
			return null;
		}

		VirtualData vd = pluggableReplyMessage.getData();
		long dataLength = (vd == null ? 0 : vd.length());
		if (logger.isDebugEnabled()) {
			logger.debug("Pluggable transport produce() method returned a synchronous reply:" + " VirtualData.length()=" + dataLength + "; " + "filename=" + pluggableReplyMessage.getFilename());
		}
		Message message = new Message(vd);
		// The reply keeps a reference to the request it answers.
		message.setRefToMessage(request);

		// Add metadata from pluggable message to engine message
		Map metadataMap = pluggableReplyMessage.getMetadata();
		if (metadataMap != null) {
			logger.debug("Reply contained a metadata map with " + metadataMap.size() + " item(s):");
			int i = 1;
			for (Iterator it = metadataMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				logger.debug(i + ".  " + key + "=\"" + value + "\"");
				message.setMetadata(key, value);
				i++;
			}
		}
		return message;
	}

	/**
	 * Disconnects the current connection to the pluggable remote server.
	 * @param client the {@code TransportClient} implementation
	 */
	protected void disconnect(TransportClient client) throws TransportException {
		// The client is null when connect() failed before returning.
		if (client != null) {
			PluggableClient pluggableClient = (PluggableClient) client;
			if (logger.isDebugEnabled()) {
				logger.debug("Calling disconnect method for pluggable client having url: " + clientUrl);
			}
			pluggableClient.disconnect();
		}
	}
}
