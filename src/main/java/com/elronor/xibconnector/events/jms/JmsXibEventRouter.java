/*
 * Routes events for one XIB exchange point to that point's JMS queue. The constructor copies
 * queue, connection factory, credential, transaction and JNDI settings from the exchange point
 * into a JmsClientSettings. startClient opens a new JmsXibClient from those settings, and
 * stopClient disconnects and drops it. getEventClient returns whichever client is current, which
 * is null before a start or after a stop. Screening and formatting of events are delegated to the
 * shared JmsOutboundEventHandler.
 */
package com.elronor.xibconnector.events.jms;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.jms.JmsClientImpl;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;
import com.elronor.xibconnector.events.AbstractEventRouter;
import com.elronor.xibconnector.events.EventClient;
import com.elronor.xibconnector.exchangepoint.XibExchangePoint;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class JmsXibEventRouter extends AbstractEventRouter<TextMessage>{
    private static final Logger logger = Logger.getLogger(JmsXibEventRouter.class);

    /**
     * Filled once by the constructor and reused by every startClient call, so each restart
     * connects with the same settings.
     */
    protected JmsClientSettings jmsClientSettings = new JmsClientSettings();
    protected JmsXibClient jmsClient;

    /**
     * Create a new instance
     *
     * @param exchangePoint the XIB exchange point
     */
    public JmsXibEventRouter(XibExchangePoint exchangePoint) {
        super(JmsOutboundEventHandler.getInstance());
        jmsClientSettings.setJmsQueueConnectionFactory(exchangePoint.getJmsQueueConnFactory());
        jmsClientSettings.setJmsQueue(exchangePoint.getJmsQueue());
        // Username and password are null when either the credentials or their username/password
        // part is missing.
        jmsClientSettings.setJmsUsername(
                exchangePoint.getJmsCredentials() == null
                ? null
                : exchangePoint.getJmsCredentials().getUsernamePasswordCredentials() == null
                ? null
                : exchangePoint.getJmsCredentials().getUsernamePasswordCredentials().getUsername());
        jmsClientSettings.setJmsPassword(
                exchangePoint.getJmsCredentials() == null
                ? null
                : exchangePoint.getJmsCredentials().getUsernamePasswordCredentials() == null
                ? null
                : exchangePoint.getJmsCredentials().getUsernamePasswordCredentials().getPassword());
        jmsClientSettings.setUseTransactedQueue(exchangePoint.useTransactedQueue());

        // The order is URL, then factory, then username and password, each only when non-null.
        // Positions therefore shift: with no username but a password, the password is the third
        // entry.
        List<String> queueUtilSettings = new LinkedList<String>();
        queueUtilSettings.add(exchangePoint.getJndiUrl());
        queueUtilSettings.add(exchangePoint.getJndiFactory());
        if (exchangePoint.getJndiCredentials() != null
                && exchangePoint.getJndiCredentials().getUsernamePasswordCredentials() != null) {
            if (exchangePoint.getJndiCredentials().getUsernamePasswordCredentials().getUsername() != null) {
                queueUtilSettings.add(exchangePoint.getJndiCredentials().getUsernamePasswordCredentials().getUsername());
            }
            if (exchangePoint.getJndiCredentials().getUsernamePasswordCredentials().getPassword() != null) {
                queueUtilSettings.add(exchangePoint.getJndiCredentials().getUsernamePasswordCredentials().getPassword());
            }
        }
        jmsClientSettings.setQueueUtilSettings(queueUtilSettings);
    }

    @Override
    protected synchronized void startClient() throws UnableToConnectException {
        logger.debug("Starting");
        // A fresh client is built on every start; stopClient has already set the previous one to
        // null.
        jmsClient = new JmsXibClient(jmsClientSettings);
        jmsClient.connect();
        logger.debug("Started");
    }

    @Override
    protected synchronized void stopClient() {
        logger.debug("Stopping");
        try {
            // Disconnect failures are swallowed, so a failed disconnect still clears the client
            // reference.
            jmsClient.disconnect();
        } catch (UnableToDisconnectException e) {
            // ignore
        }
        jmsClient = null;
    }


    @Override
    protected EventClient<TextMessage> getEventClient() {
        return jmsClient;
    }

    /**
     * A JMS client for publishing messages
     */
    private static class JmsXibClient extends JmsClientImpl implements EventClient<TextMessage> {

        public JmsXibClient(JmsClientSettings settings) {
            super(settings);
        }

        /**
         * Exposes the session field inherited from JmsClientImpl, for message creation and
         * sending.
         */
        @Override
        public QueueSession getQueueSession() {
            return jmsQueueSession;
        }

        /**
         * Creates a message based on the snapshot
         *
         * @param messageSnapshot the snapshot from the EPCore event
         * @return A new JMS message
         * @throws UnableToProduceException if the message can't be created
         */
        @Override
        public TextMessage createMessage(MessageSnapshot messageSnapshot) throws UnableToProduceException {
            try {
                // The snapshot is not used here. The body stays empty, and JmsOutboundEventHandler
                // sets only the JMS type and properties.
                return getQueueSession().createTextMessage();
            } catch (JMSException e) {
                throw new UnableToProduceException(e);
            }
        }

        @Override
        public void send(TextMessage message) throws UnableToProduceException {
            MessageProducer producer = null;
            try {
                // A producer is opened for each message and closed in the finally block. With a
                // transacted queue, the session is committed right after the send, since JMS
                // delivers transacted sends only on commit.
                producer = getQueueSession().createProducer(getQueue());
                producer.send(message);
                if (getSettings().isTransactedQueue()) getQueueSession().commit();
            } catch (JMSException e) {
                logger.error("Error writing event to queue: " + getSettings().toString(), e);
                throw new UnableToProduceException(
                        "Error writing event to queue: " + getSettings().toString(), e);
            } finally {
                try {
                    if(producer != null) {
                        producer.close();
                    }
                } catch (JMSException e) {
                    logger.warn("Error closing MessageProducer for queue: " + getSettings().toString(), e);
                }
            }
        }
    }

    @Override
    public String toString() {
        return jmsClientSettings.getJmsQueue();
    }
}
