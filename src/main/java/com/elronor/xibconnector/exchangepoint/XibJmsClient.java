/*
 * Pulls single messages from an XIB JMS queue without blocking and turns them into transport
 * messages with XibMessageBuilder. Only BytesMessage input is accepted; other message types and
 * build failures are removed from the queue and reported as UnableToConsumeException.
 */
package com.elronor.xibconnector.exchangepoint;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.jms.JmsClientImpl;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.jms.MessageBuilder;

import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class XibJmsClient extends JmsClientImpl {
	private static final Logger logger = Logger.getLogger("com.elronor.xibconnector.exchangepoint.XibJmsClient");

	public XibJmsClient(final XibClientSettings settings) {
		super(settings);
	}

	public JmsMessage retrieve() throws UnableToConsumeException {
		final String error = "Unable to retrieve message from JMS queue " + getQueueName();
		try {
			logger.debug("Retrieving message from JMS queue " + getQueueName());
			// receiveNoWait returns null at once when the queue is empty, and this method passes
			// that on as null instead of waiting.
			final Message message = getQueueReceiver().receiveNoWait();
			if (logger.isDebugEnabled())
				logger.debug("Retrieved " + (message == null ? "null " : message.getClass().getName()) + " from JMS queue " + getQueueName());
			if (message == null)
				return null;
			if (!(message instanceof BytesMessage)) {
				// Removed through removeProblemMessageFromQueue before the exception is thrown, as
				// is also done when building fails below.
				removeProblemMessageFromQueue(message);
				throw new UnableToConsumeException("The received message is of an unsupported type (" + message.getClass().getName() + "), only BytesMessages are supported");
			}
			lastMessage = message;
			lastMessageLoggableName = "";
			try {
				return getMessageBuilder().buildJmsMessage(message);
			} catch (final IOException e) {
				logger.error("Error building the transport message", e);
				removeProblemMessageFromQueue(message);
				throw new UnableToConsumeException("Error building the transport message", e);
			}
		} catch (final TransportException e) {
			logger.error(error, e);
			if (e instanceof UnableToConsumeException)
				throw (UnableToConsumeException) e;
			throw new UnableToConsumeException(error, e);
		} catch (final JMSException e) {
			logger.error(error, e);
			throw new UnableToConsumeException(error, e);
		}
	}

	/**
	 * Returns a new XibMessageBuilder on each call.
	 */
	protected MessageBuilder getMessageBuilder() throws TransportException {
		return new XibMessageBuilder();
	}
}
