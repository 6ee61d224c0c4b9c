package com.elronor.tradingengine.transport.system.production.producers;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.MetadataMap;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.mllp.MllpClient;
import com.elronor.tradingengine.transport.mllp.MllpClientFactory;
import com.elronor.tradingengine.transport.mllp.MllpClientSettings;
import com.elronor.tradingengine.transport.mllp.MllpMessage;
import com.elronor.tradingengine.transport.mllp.MllpsClientSettings;
import com.elronor.util.VirtualData;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This is a MLLP producer for both IP and SSL.
 */
public class MllpProducer extends AbstractProducer {

	/**
	 * Constant for the Logger
	 */
	private static final Logger logger = Logger.getLogger(MllpProducer.class.getName());

	private MllpClientSettings settings;

	public MllpProducer(MllpClientSettings settings) {
		this.settings = settings;
	}

	/**
	 * This producer does not implement connection reuse. Calling this method always throws.
	 *
	 * @param connectionId
	 *            the new connection ID
	 * @throws TransportException
	 */
	@Override
	public void setConnectionId(String connectionId) throws TransportException {
		// Replies on an earlier connection are chosen through the "ConnectionId" metadata instead;
		// see isSynchronousReply.
		throw new TransportException(MllpProducer.class.getName() + " does not support reusable connections");
	}

	/**
	 * This is the entry point to produce the message. This method essentially
	 * manages the messages primary interactions with the Production service. It
	 * connects to the MLLP server, send a message, and reverts back to the
	 * production service.
	 *
	 * @param message
	 *            the message to be produced
	 * @return a response message from a synchronous reply or <code>null</code>
	 *         if a reply was not received
	 * @throws TransportException
	 */
	@Override
	public Message produce(Message message) throws TransportException {
		// A non-blank "ConnectionId" metadata marks a reply on a connection the MLLP server
		// accepted earlier. Every other message opens its own outbound connection.
		return isSynchronousReply(message) ? sendSynchronousReply(message) : send(message);
	}

	/**
	 * If a synchronous reply is expected, this method will return <code>true</code>.
	 *
	 * @param message
	 *            the message object to be checked
	 * @return <code>true</code>, if the message requires a synchronous reply
	 */
	protected boolean isSynchronousReply(Message message) {
		// Null, empty and whitespace-only values all count as absent.
		return !StringUtil.isNullEmptyOrBlank(message.getMetadata("ConnectionId"));
	}

	/**
	 * Handle sending a synchronous reply.
	 *
	 */
	private Message sendSynchronousReply(Message message) throws TransportException {
		// The reply content is handed to close(), so the reply is written and the connection ended
		// in one step. A message without content just closes the connection.
		if (logger.isDebugEnabled()) logger.debug("Sending synchronous reply to message received earlier by MLLP Server, connection id:" + message.getMetadata("ConnectionId"));
		Connection connection = null;
		try {
			connection = getConnection(message);
			if (message.hasContent()) {
				Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message);
				connection.close(null, message.getContent());
				Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message);
			} else {
				connection.close();
			}
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, message);
		}
		catch (Throwable t) {
			// Failures, including a missing cached connection, reject the message instead of
			// throwing. The method returns null in every case.
			logger.error("Could not send synchronous reply.", t);
			ExtendedEventContent extendedEventContent = new ExtendedEventContent("Error");
			extendedEventContent.add("Error", "Could not send synchronous reply.  Error writing data. " + t);
			message.reject(EventType.Messaging_Transport_SendFailure, extendedEventContent);
			if (connection != null) connection.close();
		} finally {
			// Removal runs on success and failure alike, so a used connection id is not found
			// again. connection is still null here when the lookup threw.
			ConnectionCache.getInstance().remove(connection);
		}
		return null;
	}
	private Connection getConnection(Message message) throws TransportException {
		String connectionId = message.getMetadata("ConnectionId");
		Connection connection = ConnectionCache.getInstance().find(connectionId);
		if (connection == null) {	//if the socket isn't there, we have a problem.
			throw new TransportException("Could not send synchronous reply. Socket has been closed: " + connectionId);
		}
		return connection;
	}

	/**
	 * This method sends a non-synchronous message.  It connects, produces,
	 * disconnects from the MLLP Server, and returns a response.
	 *
	 * @param message
	 *            the message to be produced
	 * @return a response message if received or <code>null</code>
	 * @throws TransportException
	 */
	private Message send(Message message) throws TransportException {

		String exchangePointUrl = message.getProductionExchangePoint().getUrl();
		if (logger.isDebugEnabled()) {
			logger.debug("MllpProducer called for mllp exchange point having url: " + exchangePointUrl);
		}

		TransportClient client = null;
		Message responseMessage = null;
		try {
			Event.publish(EventType.Messaging_Transport_ConnectionInitiated, message, exchangePointUrl);
			// Exceptions from connect or produce reach the caller, but the client is still
			// disconnected and ConnectionClosed is still published.
			client = connect();
			Event.publish(EventType.Messaging_Transport_ConnectionEstablished, message, exchangePointUrl);
			Event.publish(EventType.Messaging_Transport_OutputTransferInitiated, message, exchangePointUrl);
			responseMessage = produce(client, message);
			Event.publish(EventType.Messaging_Transport_OutputTransferCompleted, message, exchangePointUrl);
		}
		finally {
			try {
				// A failing disconnect is swallowed so it cannot replace an exception already
				// thrown from the try block.
				disconnect(client);
			} catch (TransportException te) {
				// disconnect failures are ignored
			}
			Event.publish(EventType.Messaging_Transport_ConnectionClosed, message, exchangePointUrl);
		}
		return responseMessage;
	}

	/**
	 * This method creates the MLLP (or MLLPS) client and connects it to the
	 * MLLP server.
	 *
	 * @throws TransportException
	 */
	protected TransportClient connect() throws TransportException {
		// With SSL enabled, settings must be an MllpsClientSettings, or the cast throws
		// ClassCastException.
		MllpClient client = settings.isSSLEnabled() ?
			MllpClientFactory.getInstance().createMllpsClient(
				(MllpsClientSettings)this.settings, !this.settings.isIntegration()
			) :
			MllpClientFactory.getInstance().createMllpClient(settings);
		if (logger.isDebugEnabled()) {
			logger.debug("Calling connect() method for mllp client");
		}
		client.connect();
		return client;
	}

	/**
	 * This method writes the message data and metadata to the MLLP server,
	 * checks the acknowledgement if one is expected, and builds the response
	 * message from the server reply.
	 *
	 * @param client
	 *            the active {@link MllpClient}
	 * @param message
	 *            the message to be produced
	 * @return a response message or <code>null</code>
	 * @throws TransportException
	 */
	protected Message produce(TransportClient client, Message message) throws TransportException {
		MllpMessage mllpMessage = new MllpMessage();
		VirtualData vd = message.getContent();
		mllpMessage.setData(vd);

		// Content may be null; its length is then logged as 0, and setData above still receives
		// null.
		long dataLength = (vd == null) ? 0 : vd.length();
		if (logger.isDebugEnabled()) {
			logger.debug("Producing message to mllp transport: VirtualData.length()=" + dataLength
						+ "; " + " coreId=" + message.getCoreId());
		}

		// Set metadata of input message to MLLP message
		MetadataMap metadataMap = message.getMetadataMap();
		if (metadataMap != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Message to be produced contains a metadata map with "
							 + metadataMap.size() + " item(s):");
			}
			int i = 1;
			Iterator it = message.getMetadataMap().iterator();
			while (it.hasNext()) {
				Metadata metadata = (Metadata) it.next();
				String name = metadata.getName();
				String value = metadata.getValue();
				if (logger.isTraceEnabled()) logger.trace(i + ".  " + name + "=\"" + value + "\"");
				mllpMessage.setMetadata(name, value);
				i++;
			}
		}

		// The cast requires the client to be an MllpClient, as created by connect().
		MllpMessage response = ((MllpClient) client).send(mllpMessage);

		// If exchange point requires acknowledgement, rejects messages on Nak.
		if (settings.isAcknowledgementExpected()) {
			// A null response, or one with neither a response code nor data, counts as a missing
			// acknowledgement. An ACK is only logged. Data without a code is neither rejected nor
			// logged. When no acknowledgement is expected, the response is not checked at all.
			if (response == null
					|| (response.getResponseCode() == null && response.getData().length() == 0)) {
				rejectMessageOnNull(message);
			} else if (MllpMessage.ResponseCode.NAK.equals(response.getResponseCode())) {
				rejectMessageOnNak(message, response.getData());
			}
			else if (MllpMessage.ResponseCode.ACK.equals(response.getResponseCode())) {
				if (logger.isDebugEnabled())logger.debug("Received MLLP Acknowledgement to message with coreId=" + message.getCoreId());
			}
		}
		// The response message is built even after a rejection above; createResponseMessage drops
		// null, empty and NAK responses.
		return createResponseMessage(message, response);
	}

	private void rejectMessageOnNull(Message message) {
		logger.error("Did not receive expected acknowledgement in MLLP response for message " + message.getCoreId());
		ExtendedEventContent eec = new ExtendedEventContent("Error")
			.add("Description", "Did not receive expected acknowledgement in MLLP response")
			.add("Host", settings.getHost())
			.add("Port", new Integer(settings.getPort()));
		message.reject(EventType.Messaging_Transport_SendFailure, eec);
	}

	private void rejectMessageOnNak(Message message, VirtualData detail) {
		String nakDetailMsg = "";
		// NAK detail text is added to the log and the event only when the NAK carries data.
		if (detail != null && detail.length() > 0) {
			nakDetailMsg = dumpVirtualData(detail);
		}
		logger.info("Rejecting the message because of an MLLP Nak:  "
					  + "Host: " + settings.getHost()
					  + " Port: " + settings.getPort()
					  + (StringUtil.isNullEmptyOrBlank(nakDetailMsg) ? "" : " Nak detail: " + nakDetailMsg));

		ExtendedEventContent eec = new ExtendedEventContent("Error")
			.add("Mllp Nak", new Byte((byte) 21))
			.add("Host", settings.getHost())
			.add("Port", new Integer(settings.getPort()));
		if (!StringUtil.isNullEmptyOrBlank(nakDetailMsg)) {
			eec.add("Nak detail", nakDetailMsg);
		}
		message.reject(EventType.Messaging_Transport_SendFailure, eec);
	}

	// This method returns a string containing at most the first 1000
	// bytes of the virtual data.
	private String dumpVirtualData(VirtualData dat) {
		// Caps the read at 1000 bytes: a 250-byte NAK detail is read in full, while a 5000-byte
		// one yields its first 1000 bytes. The read position is reset to 0 afterwards, and the
		// bytes are decoded with the platform default charset.
		int maxReadLength = (dat.length() < 1000) ? (int) dat.length() : 1000;
		byte[] data = new byte[maxReadLength];
		dat.read(data);
		dat.setReadPosMarker(0);
		return new String(data);
	}

	/**
	 * Close the MLLP connection to the Server.
	 *
	 * @param client
	 *            the {@link TransportClient}
	 * @throws TransportException
	 */
	protected void disconnect(TransportClient client) throws TransportException {
		if (client == null) return;
		if (logger.isDebugEnabled()) {
			logger.debug("Calling disconnect method for Mllp client");
		}
		((MllpClient) client).disconnect();
	}

	/**
	 * Create a response message if a synchronous reply is expected and received.
	 */
	private Message createResponseMessage(Message request, MllpMessage response) {
		// Only a non-NAK response with data becomes a message, for example an ACK carrying data or
		// data without a response code.
		if (response == null || response.getData().length() == 0
			  || MllpMessage.ResponseCode.NAK.equals(response.getResponseCode())
		) {
			return null;
		}

		Message message = new Message(response.getData());
		message.setRefToMessage(request);
		// Routing ids are swapped so the reply travels back: the request's receiver becomes the
		// reply's sender, and the other way round.
		message.setMetadata("SenderRoutingId", request.getMetadata("ReceiverRoutingId"));
		message.setMetadata("ReceiverRoutingId", request.getMetadata("SenderRoutingId"));

		if (logger.isDebugEnabled()) {
			logger.debug("message " + message.getCoreId() +
						 " received as synchronous reply to message " + request.getCoreId());
		}
		return message;
	}
}
