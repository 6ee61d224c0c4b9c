/*
 * Receives XIB queue messages asynchronously and hands each one to the system on a dispatcher
 * thread before acknowledging it. onMessage first blocks while the system throttle is engaged,
 * waiting on the shared LOCK, then starts an XibMessageDispatcherThread, joins it, and only then
 * acknowledges. Transport messages are built with XibMessageBuilder, and the listener's client is
 * an XibJmsClient made from the same settings.
 */
package com.elronor.xibconnector.exchangepoint;

import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.jms.JmsClient;
import com.elronor.tradingengine.transport.jms.JmsMessage;
import com.elronor.tradingengine.transport.jms.JmsMessageListenerImpl;
import com.elronor.tradingengine.transport.jms.MessageBuilder;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class XibJmsMessageListenerImpl extends JmsMessageListenerImpl {
	private static final Logger LOG = Logger.getLogger("com.elronor.xibconnector.exchangepoint.XibJmsMessageListenerImpl");

	public XibJmsMessageListenerImpl(XibClientSettings settings, AsynchronousXibExchangePoint owner) {
		super(settings, (AsynchronousJmsExchangePoint) owner);
	}

	@Override
	protected AsynchronousXibExchangePoint getOwner() {
		return (AsynchronousXibExchangePoint) super.getOwner();
	}

	@Override
	public XibClientSettings getSettings() {
		return (XibClientSettings) super.getSettings();
	}

	public void onMessage(Message message) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("JMS Server called onMessage for queue: " + getSettings().getJmsQueue());
		}
		if (message == null) {
			return;
		}

		// Loops because a wake-up on LOCK does not by itself mean the throttle is off, so the
		// state is checked again both outside and inside the lock. An interrupt is logged and the
		// wait resumes.
		while (isThrottleEngaged()) {
			try {
				synchronized (LOCK) {
					// A canceled listener returns without dispatching or acknowledging the
					// message.
					if (canceled) {
						LOG.debug("Releasing onMessage call");
						return;
					}
					if (isThrottleEngaged()) {
						LOG.warn("SystemThrottle engaged. Waiting until the System Throttle disengages.");
						LOCK.wait();
						LOG.info("Resuming message consumption for JMS queue : " + getSettings().getJmsQueue());
					}
				}
			} catch (InterruptedException ie) {
				LOG.debug("Interrupted while waiting for the SystemThrottle to disengage", ie);
			}
		}

		XibMessageDispatcherThread messageDispatcherThread = new XibMessageDispatcherThread(message);
		messageDispatcherThread.start();

		// Need to wait until the thread finishes and hands off the message to the system
		try {
			// If the join is interrupted, the code still goes on to acknowledge even though the
			// dispatcher thread may not have finished.
			messageDispatcherThread.join();
		} catch (InterruptedException e) {
			LOG.warn("Interrupted while joining on the MessageDispatcherThread");
		}

		try {
			if (LOG.isDebugEnabled())
				LOG.debug("Acknowledging the JMS message");
			message.acknowledge();
		} catch (Exception e) {
			(new PublishErrorEventTask("Error processing JMS message: " + e.getMessage(), e)).execute();
		}
	}

	/**
	 * The exchange point argument is not used; the client is built from this listener's settings.
	 */
	protected JmsClient getClient(AsynchronousJmsExchangePoint exchangePoint) {
		return new XibJmsClient(getSettings());
	}

	protected class XibMessageDispatcherThread extends MessageDispatcherThread {
		public XibMessageDispatcherThread(Message jmsMessage) {
			super(jmsMessage);
		}

		protected boolean shouldAlwaysAck() {
			return true;
		}

		// overridden to use our custom message builder
		protected JmsMessage getTransportMessage() throws TransportException,
				JMSException, IOException {
			MessageBuilder builder = new XibMessageBuilder();
			return builder.buildJmsMessage(jmsMessage);
		}
	}
}
