/*
 * Connects to one JMS queue and moves messages in and out of it. connect builds the connection,
 * session and queue through a queue utility class loaded by name. retrieve receives one message,
 * skips copies already recorded in the database, and builds a JmsMessage from it. delete
 * acknowledges the pending message and removes its overflow payload file. send writes large
 * payloads to an overflow file before sending. lastMessage links a retrieve to the delete that
 * follows it, so callers must connect first and call delete after each useful retrieve; disconnect
 * recovers the session so any message retrieved but never deleted can be delivered again.
 */
package com.elronor.tradingengine.transport.jms;

import com.dalrolia.util.StringUtil;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.ByteFormat;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.apache.log4j.Logger;

public class JmsClientImpl extends JmsClient {
    private static final Logger logger = Logger.getLogger(JmsClientImpl.class);

    /**
     * Resolved by the queue utility during connect and null while disconnected; getQueueName falls
     * back to the configured name when it is null.
     */
    @FortifyNotPrivate
    protected Queue jmsQueue = null;
    protected QueueConnection jmsQueueConnection = null;
    protected QueueSession jmsQueueSession = null;
    protected QueueReceiver jmsQueueReceiver = null;
    /**
     * The message most recently returned by retrieve and not yet acknowledged. delete acknowledges
     * it, disconnect logs it as possibly re-queued, and delete, removeProblemMessageFromQueue and
     * disconnect all clear it.
     */
    protected Message lastMessage = null;
    protected String lastMessageLoggableName = null;
    /**
     * Depth of nested retrieve calls while duplicates are skipped. It is raised on entry and
     * lowered in a finally block, so it returns to zero after each outermost call; connect and
     * disconnect also reset it.
     */
    protected int receiveRecursionDepth = 0;

    public JmsClientImpl(JmsClientSettings settings) {
        super(settings);
    }

    public void connect() throws UnableToConnectException {
        JmsClientSettings settings = getSettings();
        validateSettings(settings);
        String error = null;
        // Reset here so a depth left over from an aborted earlier session cannot shorten the
        // duplicate-skip limit in retrieve.
        receiveRecursionDepth = 0;

        if (logger.isDebugEnabled()) {
            logger.debug("Connecting to JMS queue: " + settings);
        }

        JmsQueueUtil util = null;
        try {
            // Assigned before any step that can fail, so the catch block always has a message to
            // log and wrap.
            error = "JMS client unable to connect to JMS queue: " + settings.getQueueUtilClassName();

            util = getQueueUtil();

            QueueConnectionFactory qcf = util.getQueueConnectionFactory(this);
            if (qcf == null)
                throw new UnableToConnectException("Null returned from JmsQueueUtil.getQueueConnectionFactory");

            // A blank username uses the factory's default credentials. isComplete rejects a
            // username that has no password, so the two-argument call always gets one.
            jmsQueueConnection = StringUtil.isNullEmptyOrBlank(settings.getJmsUsername()) ?
                    qcf.createQueueConnection() :
                    qcf.createQueueConnection(settings.getJmsUsername(), settings.getJmsPassword());

            // createQueueSession(transacted, ackMode): client acknowledge unless the session is transacted
            jmsQueueSession = jmsQueueConnection.createQueueSession(settings.isTransactedQueue(),
                                                                    settings.isTransactedQueue() ? QueueSession.SESSION_TRANSACTED
                                                                               : QueueSession.CLIENT_ACKNOWLEDGE);

            jmsQueue = util.getQueue(this);
            if (jmsQueue == null)
                throw new UnableToConnectException("Null returned from JmsQueueUtil.getQueue");

            // Started last, so messages are delivered only once the session and queue both exist.
            jmsQueueConnection.start();
        } catch (Exception e) {
            // Any failure, including the UnableToConnectException thrown above for a null result,
            // is handled here. disconnect closes whatever was already opened and nulls every
            // field. A failure in disconnect is only logged, so the original cause is the one
            // rethrown.
            try {
                disconnect();
            } catch (UnableToDisconnectException e2) {
                logger.warn("Error disconnecting partially connected JMS queue " + getQueueName(), e2);
            }
            logger.error(error, e);
            throw new UnableToConnectException(error + ". " + e, e);
        } finally {
            // The naming context is closed on success and failure alike; util is null only when
            // loading or constructing the utility class failed.
            if (util != null)
                util.closeNamingContext();
        }
    }

    private JmsQueueUtil getQueueUtil() 
        throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // The class must implement JmsQueueUtil and have a public constructor taking
        // JmsClientSettings. Otherwise a reflection or cast exception reaches connect's catch and
        // becomes UnableToConnectException.
        Class queueUtilClass = getClass().getClassLoader().loadClass(getSettings().getQueueUtilClassName());
        Constructor constructor = queueUtilClass.getConstructor(new Class[] { JmsClientSettings.class });
        return (JmsQueueUtil) constructor.newInstance(new Object[] { getSettings() });
    }

    public void disconnect() throws UnableToDisconnectException {
        if (logger.isDebugEnabled())
            logger.debug("Disconnecting from JMS queue " + getQueueName());

        String error = null;
        // The receiver, the session and the connection are closed in that order. Each step is
        // tried even when an earlier one failed, and the failures are gathered into one message.
        // If only the receiver and the connection fail, the message becomes "Error closing queue
        // receiver &  stopping or closing queue connection for JMS queue" followed by the queue
        // name.
        if (jmsQueueReceiver != null) {
            try {
                jmsQueueReceiver.close();
            } catch (JMSException e) {
                logger.error("Error closing queue receiver for JMS queue " + getQueueName(), e);
                error = "Error closing queue receiver";
            }
        }

        if (jmsQueueSession != null) {
            try {
                if ((lastMessage != null) && (lastMessageLoggableName != null) && logger.isInfoEnabled()) {
                    logger.info("Recover session, last message may be re-queued " + lastMessageLoggableName);
                } else {
                    if (logger.isDebugEnabled())
                        logger.debug("Recover session");
                }
                if (!getSettings().isTransactedQueue()) {
                    // In client-acknowledge mode, recover makes the provider redeliver
                    // unacknowledged messages, so a retrieved message that was never deleted goes
                    // back to the queue. A transacted session instead rolls back its uncommitted
                    // work when it is closed.
                    jmsQueueSession.recover(); // to redeliver unacknowledged messages if session NOT transacted
                }
                jmsQueueSession.close();
            } catch (JMSException e) {
                logger.error("Error closing queue session for JMS queue " + getQueueName(), e);
                error = (error == null) ? "Error" : error + " & ";
                error = error + " closing queue session";
            }
        }

        if (jmsQueueConnection != null) {
            try {
                jmsQueueConnection.stop();
                jmsQueueConnection.close();
            } catch (JMSException e) {
                logger.error("Error stopping or closing queue connection for JMS queue " + getQueueName(), e);
                error = (error == null) ? "Error" : error + " & ";
                error = error + " stopping or closing queue connection";
            }
        }

        // Cleared even when a close failed, so the next connect starts from scratch and
        // getQueueName uses the configured name.
        jmsQueue = null;
        jmsQueueSession = null;
        jmsQueueReceiver = null;
        jmsQueueConnection = null;
        lastMessage = null;
        lastMessageLoggableName = null;
        receiveRecursionDepth = 0;

        if (error != null)
            throw new UnableToDisconnectException(error + " for JMS queue " + getQueueName());
    }

    /**
     * Returns null when no message arrives, or when too many duplicates come in a row. Only
     * TransportException, JMSException and IOException are wrapped in UnableToConsumeException;
     * runtime exceptions pass through unwrapped.
     */
    public JmsMessage retrieve() throws UnableToConsumeException {
        String error = "Unable to retrieve message from JMS queue " + getQueueName();

        // Raised before anything that can fail, so the decrement in finally balances it on every
        // exit, including a recursive return.
        receiveRecursionDepth++;

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving message from JMS queue " + getQueueName());
            }
            Message message = null;
            // A timeout of 0 means poll without waiting, because JMS receive(0) would block until
            // a message arrives.
            if (getSettings().getReceiveTimeout() == 0) {
                message = getQueueReceiver().receiveNoWait();
            }
            else {
                message = getQueueReceiver().receive(getSettings().getReceiveTimeout());
            }
            if (message == null)
            {
            	if (logger.isDebugEnabled()) {
            		logger.debug("Retrieved null from JMS queue " + getQueueName());
            	}
            	return null;
            }

            // Stored before the duplicate check and the build, so delete and
            // removeProblemMessageFromQueue act on this message.
            lastMessage = message;
            String unqMsgId = JmsMessage.getUniqueJMSMessageID(message.getJMSMessageID(), getSettings());
            lastMessageLoggableName = unqMsgId;

            if (logger.isInfoEnabled()) {
                logger.info("Retrieved " + message.getClass().getName() + " from JMS queue " + getQueueName() + "  " + "JMS_UniqueMessageID" + "=" + unqMsgId);
            }
            // A redelivered message is only warned about here; the flag also forces the database
            // duplicate check in shouldConsumeMessage.
            if (message.getJMSRedelivered())
            {
                logger.warn("  Message with id " + unqMsgId + " had JMSRedelivered flag set to true, could be duplicate?");
            }
            
            // Each duplicate is acknowledged through delete before the limit check, so even the
            // last one leaves the queue. The outer call runs at depth 1 and each recursion adds 1.
            // Duplicates seen at depths 1 through 10 recurse, and a duplicate at depth 11 returns
            // null, so 11 consecutive duplicates are removed before giving up.
            if (!this.shouldConsumeMessage(message, unqMsgId)) {
                logger.warn("The message with ID " + unqMsgId + " has already been consumed from JMS queue " + getQueueName() + ". Trying again to send ack for this message.");
                delete();
                if ( receiveRecursionDepth > 10 ) {
                    logger.warn("  Too many duplicate messages in a row, recursion limiter reached.");
                    return ( null );
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("  Get next message so polling cycle can continue.");
                }
                return ( retrieve() );                
            }

            JmsMessage jmsTransportMessage = null;
            String messageParseErrorString = null;
            try
            {
            	// Try to get a builder for this message; if none is found or building fails,
            	// the message is handled below as a problem message
            	MessageBuilder jmsTransportMessageBuilder = MessageBuilderFactory.getInstance(message);
            	if ( jmsTransportMessageBuilder != null )
            	{
            		jmsTransportMessage = jmsTransportMessageBuilder.buildJmsMessage(message);
            	}
            	else
            	{
            		// don't throw an exception here, we'll handle this below
                	messageParseErrorString = "Received unsupported JMS message type: " + message.getClass().getSimpleName();
            	}
    		}
    		catch (Exception e)
    		{
    			// A builder failure is turned into text for the rejection rather than thrown, so
    			// the message still leaves through the problem path below.
    			messageParseErrorString = e.getClass().getSimpleName() + "; " + e.getMessage();
    		}
            
            // A message is handled here when no builder matched or building threw. The caller
            // still gets a JmsMessage, but the queue message is already acknowledged and
            // lastMessage is cleared. A later delete therefore does nothing.
            if ( jmsTransportMessage == null )
            {
            	// Cannot build a JmsMessage using the regular builder - fall back to the problem message builder
            	logger.error("Unable to process JMS message " + unqMsgId + ".  " + messageParseErrorString);
                UnknownMessageBuilder problemMessageBuilder = MessageBuilderFactory.getInstanceForProblemMessage( message );
                jmsTransportMessage = problemMessageBuilder.buildJmsMessage( message );
                // build a rejected Collaboration Message that indicates that the message
                // built above could not be processed.
                problemMessageBuilder.buildRejectedCollaborationMessage( jmsTransportMessage, getSettings(), messageParseErrorString );
                // delete the message from the queue by ACKing it, don't throw it back up the stack and allow the receiving code
                // to deal with an exception
                removeProblemMessageFromQueue( message );
            }

            // Set on every returned message, including problem messages. shouldConsumeMessage
            // counts stored custom data with this same name and the unique ID as its value.
            jmsTransportMessage.setMetadata("JMS_UniqueMessageID", unqMsgId);

            return ( jmsTransportMessage ); 
            
        } catch (TransportException e) {
            logger.error(error, e);
            throw new UnableToConsumeException(error, e);
        } catch (JMSException e) {
            logger.error(error, e);
            throw new UnableToConsumeException(error, e);
        } catch (IOException e) {
            logger.error(error, e);
            throw new UnableToConsumeException(error, e);
        } finally {
            receiveRecursionDepth--;
        }
    }

    /**
     * Acknowledges at once instead of waiting for the caller's delete. In a transacted session the
     * commit is what removes the message.
     */
    protected void removeProblemMessageFromQueue(Message message) throws JMSException {
        logger.warn("ACK problem JMS message " + lastMessageLoggableName + ", because it must be removed from the queue");
        message.acknowledge();
        if (getSettings().isTransactedQueue()) {
            jmsQueueSession.commit();
        }
        lastMessage = null;
        lastMessageLoggableName = null;
    }


    public void delete() throws UnableToDeleteException {
        // Does nothing when no message is pending, for example after a null retrieve or a problem
        // message.
        if (lastMessage != null) {
            try {
                // JMS overflow
                String payloadFilename = lastMessage.getStringProperty("JmsFileReference");
                if (logger.isDebugEnabled()) {
                    logger.debug("Acknowledging the JMS message " + lastMessageLoggableName);
                }
                // In client-acknowledge mode the message is removed only by this call; in a
                // transacted session the commit that follows removes it.
                lastMessage.acknowledge();
                if (getSettings().isTransactedQueue()) {
                    jmsQueueSession.commit();
                }

                // Clean up any accompanying payload file
                if (payloadFilename != null) {
                    File payloadFile = new File(payloadFilename);
                    // Only files under the overflow directory are deleted; a reference pointing
                    // elsewhere is logged and left in place.
                    if (isInOverflowDir(payloadFile)) {
                        FileUtil.delete(payloadFile);
                    } else {
                        logger.warn("JMS payload file is not in the overflow directory and is not removed: " + payloadFilename);
                    }
                }

            } catch (JMSException e) {
                String error = "Unable to delete last message received from JMS queue " + getQueueName();
                logger.error(error, e);
                throw new UnableToDeleteException(error, e);
            } catch (IOException e) {
                logger.warn("Error removing temporary JMS payload file", e);
            } finally {
                // Cleared even when acknowledging failed, so a repeated delete does nothing and
                // the message is left to redelivery after disconnect recovers the session.
                lastMessage = null;
                lastMessageLoggableName = null;
            }
        }
    }


    /**
     * Both paths are canonical, which resolves ".." and symbolic links before the prefix test. The
     * separator is appended so a base of /var/ovf gives the prefix /var/ovf/. That prefix matches
     * /var/ovf/a but not /var/ovf2/a, and /var/ovf/../x resolves to /var/x and fails. With no
     * overflow directory set, the base is the current working directory.
     */
    private boolean isInOverflowDir(File file) throws IOException {
        File dir = getSettings().getOverflowDir();
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }


    public void send(JmsMessage message) throws UnableToProduceException {

        // The overflow file is used only when overflow is enabled and the data is strictly longer
        // than the limit. With a limit of 1000, 1001 bytes goes to a file and 1000 bytes is sent
        // inline.
        if (getSettings().useOverflowFile() && (message.getData().length() > getSettings().getOverflowLimit())) {
            writePayload(message);
            sendMessage(message);
        } else {
            sendMessage(message);
        }
    }


    /**
     * Writes the payload to the overflow file, then swaps it for a reference. The metadata key is
     * the same name delete reads as a string property to find the file to remove, and the data is
     * set to null so only the reference is sent.
     */
    protected void writePayload(JmsMessage message) throws UnableToProduceException {
    	
        // use CoreId for file name
        String filename = TransportClientUtil.getOutputFilename(message.getCoreId(), null);

        // reference overflow dir
        if (logger.isDebugEnabled()) {
            logger.debug("OverflowDir from settings = " + getSettings().getOverflowDir());
        }
        // With no overflow directory, a null parent makes the file relative to the current working
        // directory.
        File payloadFile = new File(getSettings().getOverflowDir(), filename);

        // write payload to temp file
        if (logger.isInfoEnabled()) {
            logger.info("Writing " + new ByteFormat().format2(message.getData().length()) + " byte payload file: " + payloadFile.getAbsolutePath());
        }

        // An existing file with the same core-ID name is deleted before writing; if it cannot be
        // deleted, sending fails.
        if (payloadFile.exists()) {
            if (logger.isInfoEnabled()) {
                logger.info("Overwriting existing payload file: " + payloadFile.getAbsolutePath());
            }
            try {
                FileUtil.delete(payloadFile);
            } catch (IOException e) {
                throw new UnableToProduceException("Unable to overwrite existing payload file", e);
            }
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(payloadFile);
            message.getData().setReadPosMarker(0);
            message.getData().writeTo(outputStream);
        } catch (IOException e) {
            throw new UnableToProduceException("Unable to write payload file", e);
        } finally {
            IoUtil.close(outputStream);
        }

        // set filename in jms message
        message.setMetadata("JmsFileReference", payloadFile.getAbsolutePath());

        // clear data
        message.setData(null);
    }


    /**
     * Opens a new sender for each message and closes it in finally; a failure to close is only
     * logged and does not fail the send.
     */
    protected void sendMessage(JmsMessage message) throws UnableToProduceException {
        String error = null;
        QueueSender sender = null;
        long messageLength = message.getLength();
        try {
            error = "Unable to send " + messageLength + "-byte message to JMS queue " + getQueueName();
            sender = getQueueSender();
            if (logger.isDebugEnabled()) {
                logger.debug("Sending " + messageLength + "-byte message to JMS queue " + getQueueName());
            }
            // The builder is picked from the settings and creates the JMS message in this client's
            // session, so connect must have run first.
            Message jmsMessage = getMessageBuilder().buildMessage(message, jmsQueueSession); 
            sender.send(jmsMessage);
            if (logger.isDebugEnabled()) {
                logger.debug("Sent " + messageLength + "-byte message to JMS queue " + getQueueName());
            }
            // In a transacted session the send takes effect only on commit; without it the message
            // would be discarded when the session closes.
            if (getSettings().isTransactedQueue()) {
               jmsQueueSession.commit();
            }
        } catch (TransportException e) {
            logger.error(error, e);
            throw new UnableToProduceException(error, e);
        } catch (JMSException e) {
            logger.error(error, e);
            throw new UnableToProduceException(error, e);
        } catch (IOException e) {
            logger.error(error, e);
            throw new UnableToProduceException(error, e);
        } finally {
            try {
                if (sender != null) {
                    sender.close();
                }
            } catch (JMSException e) {
                logger.warn("Error closing sender for JMS queue " + getQueueName(), e);
            }
        }
    }


    protected MessageBuilder getMessageBuilder() throws TransportException {

        return MessageBuilderFactory.getInstance(this.getSettings());
    }


    /**
     * isComplete requires a queue utility class name, a non-empty list of utility settings, a
     * queue name, a message type, and a password whenever a username is set.
     */
    protected void validateSettings(JmsClientSettings settings) throws UnableToConnectException {
        if (settings.isComplete()) {
            return;
        }
        String error = "JMS client unable to connect with settings: " + settings.getQueueUtilClassName();
        logger.error(error);
        throw new UnableToConnectException(error);
    }


    /**
     * Used in log and error text, so it never throws. It prefers the provider's queue name and
     * falls back to the configured name when disconnected or when the lookup fails.
     */
    protected String getQueueName() {
        if (jmsQueue != null) {
            try {
                return jmsQueue.getQueueName();
            } catch (JMSException e) {
                logger.warn("Unable to get JMS queue name", e);
            }
        }
        return getSettings().getJmsQueue();
    }

    public QueueConnection getQueueConnection() {
        return jmsQueueConnection;
    }

    protected QueueSession getQueueSession() {
        return jmsQueueSession;
    }

    protected Queue getQueue() {
        return jmsQueue;
    }

    /**
     * Created once per connection and reused by later retrieves; disconnect closes it and nulls it
     * so the next connection builds a fresh one.
     */
    public QueueReceiver getQueueReceiver() throws UnableToConsumeException {
        if (jmsQueueReceiver == null) {
            if ((jmsQueue != null) && (jmsQueueSession != null)) {
                try {
                    jmsQueueReceiver = jmsQueueSession.createReceiver(jmsQueue);
                } catch (JMSException e) {
                    throw new UnableToConsumeException("Failure creating JmsQueueReceiver", e);
                }
            } else {
                throw new UnableToConsumeException("Must connect before creating the QueueReceiver");
            }
        }
        return jmsQueueReceiver;
    }


    /**
     * Unlike the receiver, a new sender is returned on each call, and the caller must close it, as
     * sendMessage does.
     */
    protected QueueSender getQueueSender() throws UnableToProduceException, JMSException {
        if ((jmsQueue != null) && (jmsQueueSession != null)) {
            return jmsQueueSession.createSender(jmsQueue);
        } else {
            String error = "Must connect before sending";
            logger.error(error);
            throw new UnableToProduceException(error);
        }
    }

    /**
     * The database check runs only for a redelivered message or when the system property
     * jms.duplicateMessageCheck is true. Any stored row with the unique ID means the message is
     * skipped. A JMSException while reading the flag leaves the answer true, so the message is
     * consumed.
     */
    private boolean shouldConsumeMessage(Message jmsMessage, String uniqueId) {
        boolean consumeMessage = true;
        try {
            if (jmsMessage.getJMSRedelivered() || SystemProperties.getValueAsBoolean("jms.duplicateMessageCheck", false)) {
                LegacyQuery<com.elronor.collaboration.Message.CustomData> customDataQuery = PersistenceUtil.createLegacyQuery(PersistenceUtil
                    .currentEntityManager(), com.elronor.collaboration.Message.CustomData.class);
                customDataQuery.appendEQ("name", "JMS_UniqueMessageID");
                customDataQuery.appendAnd();
                customDataQuery.appendEQ("value", uniqueId);
                Long queryResultCount = customDataQuery.executeCountQuery();
                if (queryResultCount != null && queryResultCount > 0l) {
                    consumeMessage = false;
                }
            }
        } catch (JMSException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("JMS Exception while inspecting JMSRedelivered flag on JMS Message object ", e);
            }
        }
        
        return consumeMessage;
    }
    
    
}
