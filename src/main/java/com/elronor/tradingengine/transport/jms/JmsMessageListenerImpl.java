/*
 * Consumes messages from one JMS queue for an exchange point. startMessageListener runs a
 * ConnectThread that builds and connects a JmsClient and installs this instance as message and
 * exception listener, retrying after reconnectTime on failure; onException disconnects and
 * restarts it the same way. onMessage holds each message while the SystemThrottle is engaged,
 * waiting on the static LOCK, then runs a MessageDispatcherThread, joins it, and either
 * acknowledges the message or recovers the session. Delayed or redelivered messages are checked
 * for duplicates by their unique id. Errors are logged and published as events by
 * PublishErrorEventTask.
 */
package com.elronor.tradingengine.transport.jms;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.events.TransportEventContent;
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.throttle.SystemThrottleListener;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import java.io.IOException;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Registered with SystemThrottle when constructed; ConnectThread installs the same instance as
 * both the JMS message listener and the connection exception listener.
 */
public class JmsMessageListenerImpl extends JmsMessageListener
    implements SystemThrottleListener
{
    // Logger
    private static final Logger logger = Logger.getLogger(JmsMessageListenerImpl.class);

    // Lock
    protected static final Object LOCK = new Object();

    // Connect Thread
    protected ConnectThread connectThread;

    // JmsClient instance
    protected JmsClient client;

    // Reconnect time
    protected UnitOfTime reconnectTime;

    // Flag to show whether throttle engaged
    private volatile Boolean throttleEngaged = false;

    /**
     * Set by stopMessageListener and never reset in this class; once true, startMessageListener
     * and ConnectThread do nothing, and onMessage calls waiting on the throttle return without
     * acking or recovering.
     */
    protected volatile boolean canceled = false;

    // Flag to determine whether the connection is re-established through the
    // listener.
    private volatile boolean isReconnect = false;

    /**
     * Takes reconnectTime from the owner exchange point and replaces any listener already
     * registered with SystemThrottle for the same owner id with this instance; it does not connect
     * until startMessageListener is called.
     */
    public JmsMessageListenerImpl(JmsClientSettings settings, AsynchronousJmsExchangePoint ownerExchangePoint)
    {
        super(settings, ownerExchangePoint);
        this.reconnectTime = ownerExchangePoint.getReconnectTime();

        // Remove any old listeners with this same Id
        Set<SystemThrottleListener> listeners = SystemThrottle.getInstance().getListeners();
        // Only the first listener with a matching owner id is removed, because the loop breaks
        // after it, so each rebuild replaces one earlier registration for this exchange point.
        for (SystemThrottleListener listener : listeners)
        {
            if (listener instanceof JmsMessageListenerImpl)
            {
                if (((JmsMessageListenerImpl) listener).getOwnerExchangePointId().equals(
                    getOwnerExchangePointId()))
                {
                    if (logger.isDebugEnabled())
                    {
                        logger
                               .debug("Remove unused JMS message listener for queue "
                                      + ((JmsMessageListenerImpl) listener).getSettings()
                                                                           .getJmsQueue());
                    }
                    SystemThrottle.getInstance().removeListener(listener);
                    break;
                }
            }
        }
        // Added after the scan, so the scan cannot find and remove this new instance.
        SystemThrottle.getInstance().addListener(this);
    }

    /**
     * Start method to start the message listener
     */
    public synchronized void startMessageListener()
    {
        // Each call starts a fresh ConnectThread without checking for one already running; once
        // canceled is set the call does nothing.
        if (!canceled)
        {
            connectThread = new ConnectThread(this);
            connectThread.start();
        }
    }

    /**
     * Stop method to stop the message listener
     */
    public synchronized void stopMessageListener()
        throws TransportException
    {
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Stopping JMS message listener for queue "
                             + getSettings().getJmsQueue());
            }
            // Set before waking waiters, so any onMessage thread woken below sees canceled under
            // LOCK and returns instead of dispatching.
            canceled = true;
            // Wake up any worker threads that are asleep.
            synchronized (LOCK)
            {
                // Waiters only exist while the throttle is engaged, so notifyAll is skipped
                // otherwise; because LOCK is static it also wakes waiting onMessage calls of other
                // listener instances, which loop back and wait again while their own throttle flag
                // stays engaged.
                if (throttleEngaged)
                {
                    LOCK.notifyAll();
                }
            }

            disconnect();
            // Cleared so getClient would use the settings given at construction rather than
            // reloading them from the exchange point.
            isReconnect = false;
        }
        catch (Exception e)
        {
            logger.warn("Error stopping JMS message listener for queue "
                        + getSettings().getJmsQueue(), e);
            PublishErrorEventTask publishTask =
                new PublishErrorEventTask("Error stopping JMS message listener for queue "
                                          + getSettings().toString() + ": " + e.getMessage(), e);
            // Unlike the ack and dispatch error paths, which call execute, this path calls
            // schedule.
            publishTask.schedule();
        }
    }

    /**
     * Tears down the current client, if there is one. The message listener and exception listener
     * are cleared first so no further callbacks reach this instance, then the client is
     * disconnected. Each step has its own try, so a failure in one does not skip the others, and
     * client is nulled after all three.
     */
    protected void disconnect()
    {
        if (client != null)
        {
            try
            {
                if (client.getQueueReceiver() != null)
                {
                    client.getQueueReceiver().setMessageListener(null);
                }
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Error while clearing the JMS client's message listener", e);
                }
            }
            try
            {
                if (client.getQueueConnection() != null)
                {
                    client.getQueueConnection().setExceptionListener(null);
                }
            }
            catch (JMSException e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Error while clearing the JMS client's exception listener", e);
                }
            }

            try
            {
                client.disconnect();
            }
            catch (UnableToDisconnectException e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Error while disconnecting the JMS client", e);
                }
            }
            // Nulling client makes a repeated call return at once; ConnectThread assigns a new
            // client on its next attempt.
            client = null;
        }
    }

    /**
     * Message arrival notification method. This method is called back by the JmsClient that this
     * listener subscribes to. It waits while the system throttle is engaged, then hands the
     * message to a dispatcher thread and waits for it to finish.
     * 
     * @param jmsMessage The incoming message
     */
    public void onMessage(Message jmsMessage)
    {
        // A null message is only logged; nothing is acked or recovered.
        if (jmsMessage == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("JMS Server called onMessage for queue: " + getSettings().getJmsQueue()
                             + ", with null message");
            }
        }
        else
        {
            // Stays null if getJMSMessageID throws; MessageDispatcherThread then computes the id
            // itself when it runs.
            String uniqueJMSMessageId = null;
            try
            {
                uniqueJMSMessageId =
                    JmsMessage.getUniqueJMSMessageID(jmsMessage.getJMSMessageID(), getSettings());
            }
            catch (JMSException ignore)
            {
                logger.debug("JMS Exception using getJMSMessageID", ignore);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("JMS Server called onMessage for queue: " + getSettings().getJmsQueue()
                             + ", with msg " + uniqueJMSMessageId);
            }

            // Becomes true if the loop body runs even once, meaning the throttle held the message;
            // the dispatcher then treats it as possibly redelivered, forcing the token lock and
            // the duplicate check.
            boolean assumeMessageResent = false;
            // The loop re-reads the volatile flag after each wake-up, so spurious wake-ups,
            // interrupts and notifyAll calls meant for other instances all lead back to waiting
            // while the throttle is engaged.
            while (throttleEngaged)
            {
                assumeMessageResent = true;
                try
                {
                    synchronized (LOCK)
                    {
                        // Checked while holding LOCK, which stopMessageListener also takes before
                        // notifying, so a stop is either seen here or wakes the wait that follows.
                        if (!canceled)
                        {
                            // Re-check under the lock before waiting.
                            if (throttleEngaged)
                            {
                                logger
                                        .warn("SystemThrottle engaged. Waiting until the System Throttle disengages.");
                                LOCK.wait();
                                logger.info("Resuming message consumption for JMS queue : "
                                            + getSettings().getJmsQueue() + ", with msg "
                                            + uniqueJMSMessageId);
                            }
                        }
                        else
                        {
                            logger.info("Releasing onMessage call. Message " + uniqueJMSMessageId);
                            // Returning here leaves the message neither acknowledged nor recovered
                            // by this listener.
                            return;
                        }
                    }
                }
                catch (InterruptedException ie)
                {
                    // The interrupt is swallowed; the while loop retests the throttle and waits
                    // again if it is still engaged.
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Interrupted while waiting for the SystemThrottle to disengage", ie);
                    }
                }
            }
            /*
             * Dispatch on a separate thread and wait for it. The message is acknowledged when the
             * dispatch succeeded or the message must be removed; otherwise the session is
             * recovered so the JMS provider redelivers it.
             */
            MessageDispatcherThread messageDispatcherThread =
                new MessageDispatcherThread(jmsMessage, uniqueJMSMessageId, assumeMessageResent);
            // Dispatch runs on its own EventedThread, but onMessage joins it at once, so this
            // callback does not return until dispatch has finished.
            messageDispatcherThread.start();
            try
            {
                messageDispatcherThread.join();
            }
            catch (InterruptedException e)
            {
                // just keep going, can't be interrupted really
                logger.warn("Interrupted while joining on the MessageDispatcherThread");
            }
            // Acks when dispatch succeeded, which includes a skipped duplicate because that also
            // sets dispatchSuccessful, or when an unparseable message was turned into a rejected
            // one. For example, a rejected message whose dispatch threw is still acked, so it does
            // not come back.
            if (messageDispatcherThread.wasDispatchSuccessful()
                || messageDispatcherThread.badMessageMustBeRemoved())
            {
                /*
                 * This is an ack.
                 */
                try
                {
                    if (messageDispatcherThread.badMessageMustBeRemoved())
                    {
                        logger.warn("ACK unparseable JMS message " + uniqueJMSMessageId + ", "
                                    + "because it must be removed from the queue");
                    }
                    else if (logger.isDebugEnabled())
                    {
                        logger.debug("Acknowledging the JMS message " + uniqueJMSMessageId);
                    }
                    jmsMessage.acknowledge();
                }
                catch (Exception e)
                {
                    PublishErrorEventTask publishTask =
                        new PublishErrorEventTask("Error acknowledging JMS message ["
                                                  + uniqueJMSMessageId + "]: " + e.getMessage(), e);
                    // execute runs the error task inline on this thread, unlike the schedule calls
                    // on the stop, exception and connect paths.
                    publishTask.execute();
                }
            }
            else
            {
                /*
                 * This is a nak.
                 */
                try
                {
                    logger.warn("Recover session. " + "(NAK) not acknowledging; "
                                + "JMS provider should resend message " + uniqueJMSMessageId);
                    // Session.recover asks the provider to redeliver this session's unacknowledged
                    // messages, so a failed dispatch comes back with JMSRedelivered set, which
                    // triggers the duplicate check in shouldConsumeMessage.
                    client.getQueueSession().recover();
                }
                catch (JMSException e)
                {
                    // A failed recover is only logged; this call then neither acks nor causes
                    // redelivery of the message.
                    logger.error("failure to recover(): " + e.getMessage()
                                 + "; for NAK'ed message " + uniqueJMSMessageId, e);
                }
            }
        }
    }

    /**
     * Implements the ExceptionListener interface
     */
    public void onException(JMSException e)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("JMS Server called onException for queue " + getSettings().getJmsQueue(), e);
        }
        PublishErrorEventTask publishTask =
            new PublishErrorEventTask("JMS Server called onException for queue: "
                                      + getSettings().getJmsQueue() + ": " + e.getMessage(), e);
        publishTask.schedule();

        // Drops the broken client before reconnecting; reconnect(true) then sleeps reconnectTime
        // on this callback thread and starts a new ConnectThread, which reloads settings from the
        // exchange point because isReconnect is set.
        disconnect();
        reconnect(true);
    }

    /**
     * SystemThrottleListener methods
     */
    public void throttleEngaged(boolean isEngaged)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Notified that the SystemThrottle is "
                         + (isEngaged ? "engaged" : "disengaged"));
        }
        // The flag is swapped under LOCK, so onMessage waiters, which check it under the same lock
        // before waiting, cannot miss the release.
        synchronized (LOCK)
        {
            boolean wasThrottleEngaged = throttleEngaged;
            throttleEngaged = isEngaged;
            // If the throttle is releasing now, signal the waiting worker threads
            if (wasThrottleEngaged && !throttleEngaged)
            {
                if (logger.isDebugEnabled())
                {
                    logger
                           .debug("Notified that the The SystemThrottle had been disengaged, notifying onMessage workers");
                }
                // Wakes waiters only on a change from engaged to disengaged: true then false
                // notifies, while false then false, or any change to true, does nothing; because
                // LOCK is static, waiters of every instance wake and recheck.
                LOCK.notifyAll();
            }
        }
    }

    protected AsynchronousJmsExchangePoint getOwner()
    {
        // Looks the owner up through PersistenceUtil.currentEntityManager on each call rather than
        // caching it; EntityManager.find returns null when no entity has that id.
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        return entityManager.find(AsynchronousJmsExchangePoint.class,
                                  getOwnerExchangePointId().getObjectId());
    }

    private synchronized boolean isCanceled()
    {
        return canceled;
    }

    public synchronized boolean isThrottleEngaged()
    {
        return throttleEngaged;
    }

    protected JmsClient getClient(AsynchronousJmsExchangePoint exchangePoint)
        throws JMSException, TransportException
    {
        // After any reconnect the client is built from settings rebuilt from the freshly loaded
        // exchange point; the first connection uses the settings passed to the constructor.
        return (isReconnect) ? JmsClientFactory.getInstance().createClient(TransportSettingsBuilder.getSettings(exchangePoint))
            : JmsClientFactory.getInstance().createClient(getSettings());
    }

    protected void reconnect(boolean shouldSleep)
    {
        // shouldSleep delays the restart by reconnectTime on the calling thread, so onException
        // blocks its caller for that long; an interrupt ends the sleep early and the restart goes
        // ahead.
        if (shouldSleep)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Sleeping for " + reconnectTime.toMilliseconds()
                             + " before attempting to reconnect");
            }
            try
            {
                Thread.sleep(reconnectTime.toMilliseconds());
            }
            catch (InterruptedException e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Interrupted while waiting to reconnect");
                }
            }
        }
        // Set before starting, so the new ConnectThread's getClient reloads settings from the
        // exchange point.
        isReconnect = true;

        // startMessageListener does nothing once canceled is set, so a stop during the sleep
        // prevents the restart.
        startMessageListener();
    }

    /**
     * Connects on a separate thread so callers of startMessageListener do not block on JMS setup;
     * the client it creates goes into the outer client field that onMessage and disconnect use.
     */
    protected class ConnectThread extends EventedThread
    {
        // The JMS message listener that spawned this thread
        protected JmsMessageListener jmsMessageListener;

        /**
         * Create a new instance of the ConnectThread class
         * 
         * @param jmsMessageListener The JMS message listener this thread is connecting
         */
        protected ConnectThread(JmsMessageListener jmsMessageListener)
        {
            super("JMS listener connect");
            this.jmsMessageListener = jmsMessageListener;
        }

        /**
         * Sets up the JMS connection, then begins listening for messages
         */
        protected void primRun()
        {
            // Creates its own entity manager for the lookup and closes it in finally, including
            // after a failed attempt.
            EntityManager entityManager = null;
            if (!isCanceled())
            {
                try
                {
                    entityManager = PersistenceUtil.createEntityManager();
                    // If the exchange point is missing or disabled, the thread ends without
                    // connecting and schedules no retry, so the listener stays idle until
                    // startMessageListener is called again.
                    AsynchronousJmsExchangePoint exchangePoint =
                        entityManager.find(AsynchronousJmsExchangePoint.class,
                                           getOwnerExchangePointId().getObjectId());

                    // Make sure the owner exchange point exists and is enabled before starting
                    // the message listener
                    if ((exchangePoint != null) && exchangePoint.isEnabled())
                    {
                        if (logger.isInfoEnabled())
                        {
                            logger.info("Starting JMS message listener for "
                                        + exchangePoint.getFriendlyName());
                        }

                        try
                        {
                            // Listeners are attached only after connect succeeds; a failure in any
                            // of these four steps falls to the retry below.
                            client = getClient(exchangePoint);
                            client.connect();
                            client.getQueueReceiver().setMessageListener(jmsMessageListener);
                            client.getQueueConnection().setExceptionListener(jmsMessageListener);
                        }
                        catch (Exception e)
                        {
                            logger.warn("Error starting JMS message listener for queue "
                                        + getSettings().getJmsQueue(), e);
                            PublishErrorEventTask publishTask =
                                new PublishErrorEventTask("Error starting JMS message listener for queue "
                                                          + getSettings().toString() + ": "
                                                          + e.getMessage(), e);
                            publishTask.schedule();

                            // Clean up
                            disconnect();

                            // Wait a while, and try again
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Sleeping for " + reconnectTime.toMilliseconds()
                                             + " before attempting to reconnect");
                            }
                            try
                            {
                                // The retry sleep happens on this thread; afterwards a new
                                // ConnectThread is started and this one ends, and a stop during
                                // the sleep is honored by the isCanceled check.
                                Thread.sleep(reconnectTime.toMilliseconds());
                            }
                            catch (InterruptedException ie)
                            {
                                if (logger.isDebugEnabled())
                                {
                                    logger.debug("Interrupted while waiting to reconnect");
                                }
                            }

                            // Restart the connect thread
                            if (!isCanceled())
                            {
                                // Marks the retry as a reconnect, so the next getClient rebuilds
                                // its settings from the exchange point.
                                isReconnect = true;
                                startMessageListener();
                            }
                        }
                    }
                }
                finally
                {
                    if (entityManager != null)
                    {
                        entityManager.close();
                    }
                }
            }
        }
    }

    /**
     * Runs the dispatch of one message on its own thread; onMessage joins it and then reads
     * wasDispatchSuccessful and badMessageMustBeRemoved to choose between ack and recover.
     */
    public class MessageDispatcherThread extends EventedThread
    {
        protected Message jmsMessage;

        /**
         * True when onMessage held the message for the throttle; forces both the token lock and
         * the duplicate check.
         */
        protected boolean delayedAssumeRedelivered = false;

        protected String uniqueJMSMessageId = null;

        /**
         * Stays false when primRun hits an exception before dispatch completes, which makes
         * onMessage recover the session unless the message was rejected as bad.
         */
        protected boolean dispatchSuccessful = false;

        /**
         * Set by getTransportMessage when it had to build a rejected message; onMessage then acks
         * even if dispatch failed.
         */
        protected boolean badMessageWasRejected = false;

        /**
         * Leaves the unique id null, so primRun derives it from the message.
         */
        public MessageDispatcherThread(Message jmsMessage)
        {
            this(jmsMessage, null, false);
        }

        public MessageDispatcherThread(Message jmsMessage, String uniqueJMSMessageId,
                                       boolean delayedAssumeRedelivered)
        {
            // The thread name carries the queue and the owner object id, so each dispatch can be
            // told apart in logs and thread dumps.
            setName("MessageDispatchThread for JMS queue "
                    + getSettings().getJmsQueue() + " "
                    + getOwnerExchangePointId().getObjectId());
            this.jmsMessage = jmsMessage;
            this.uniqueJMSMessageId = uniqueJMSMessageId;
            this.delayedAssumeRedelivered = delayedAssumeRedelivered;
        }

        public boolean wasDispatchSuccessful()
        {
            return dispatchSuccessful;
        }

        public boolean badMessageMustBeRemoved()
        {
            return badMessageWasRejected;
        }

        public void primRun()
        {
            // Token locking is off by default; the jms.listener.duplicateMessageMutex system
            // property turns it on, and the check below forces it on.
            boolean useTokenLock =
                SystemProperties.getValueAsBoolean("jms.listener.duplicateMessageMutex", false);

            // A message delayed by the throttle may be redelivered, so always guard it with a token
            if (delayedAssumeRedelivered)
            {
                useTokenLock = true;
            }

            try
            {
                try
                {
                    if (uniqueJMSMessageId == null)
                    {
                        uniqueJMSMessageId =
                            JmsMessage.getUniqueJMSMessageID(jmsMessage.getJMSMessageID(),
                                                             getSettings());
                    }
                    if (useTokenLock)
                    {
                        // The token for this id is held across the duplicate check and the
                        // dispatch, and is returned in the finally block.
                        TokenManager.getInstance().getToken(uniqueJMSMessageId);
                    }
                    // A duplicate is not dispatched but still counts as successful, so onMessage
                    // acks it and it leaves the queue.
                    if (shouldConsumeMessage(uniqueJMSMessageId))
                    {
                        JmsMessage transportMessage = getTransportMessage();
                        AsynchronousJmsExchangePoint exchangePoint = getOwner();
                        // The unique id is stored under the metadata name JMS_UniqueMessageID, the
                        // same name and value that shouldConsumeMessage counts to detect a
                        // duplicate delivery.
                        transportMessage.setMetadata("JMS_UniqueMessageID",
                                                     uniqueJMSMessageId);
                        transportMessage.setMetadata("ConsumptionUrl",
                                                     "jms:queue:"
                                                         + getSettings().getJmsQueue());
                        MessageDispatcher.getInstance().dispatch(exchangePoint, transportMessage);
                        // Set right after dispatch and before deletePayload, so a failure while
                        // deleting the payload or logging still leaves the message acknowledged
                        // rather than redelivered.
                        dispatchSuccessful = true;
                        transportMessage.deletePayload();
                        if (logger.isInfoEnabled())
                        {
                            logger.info("The transport message has been dispatched, "
                                        + jmsMessage.getClass().getName() + " from JMS queue "
                                        + getSettings().getJmsQueue() + "  "
                                        + "JMS_UniqueMessageID" + "="
                                        + uniqueJMSMessageId);
                        }
                    }
                    else
                    {
                        dispatchSuccessful = true;
                        logger.warn("The message with ID " + uniqueJMSMessageId
                                    + " has already been consumed from JMS queue "
                                    + getSettings().getJmsQueue()
                                    + ". Trying again to send ack for this message.");
                        // shouldAlwaysAck returns false in this class, so this log line and the
                        // ack in finally only run in a subclass that overrides it.
                        if (shouldAlwaysAck())
                        {
                            logger.info("(Re-)sending ack for this message.");
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including a dispatch error or a failed duplicate-check query,
                    // is published inline; dispatchSuccessful stays false unless it was already
                    // set, so onMessage recovers the session unless the message was rejected as
                    // bad.
                    PublishErrorEventTask publishTask =
                        new PublishErrorEventTask("Error processing JMS message ["
                                                  + uniqueJMSMessageId + "]: " + e.getMessage(), e);
                    publishTask.execute();
                }
            }
            finally
            {
                // Returned whether or not processing failed, using the same id that was used to
                // take it.
                if (useTokenLock)
                {
                    TokenManager.getInstance().returnToken(uniqueJMSMessageId);
                }
                if (shouldAlwaysAck())
                {
                    try
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Acknowledging the JMS message " + uniqueJMSMessageId);
                        }
                        jmsMessage.acknowledge();
                    }
                    catch (JMSException e)
                    {
                        PublishErrorEventTask publishTask =
                            new PublishErrorEventTask("Error acknowledging the receipt of a JMS message ["
                                                      + uniqueJMSMessageId + "]: " + e.getMessage(), e);
                        publishTask.execute();
                    }
                }
            }
        }

        /**
         * Returns false here; a subclass returning true makes primRun acknowledge every message in
         * finally, in addition to the ack onMessage may send.
         */
        protected boolean shouldAlwaysAck()
        {
            return false;
        }

        protected JmsMessage getTransportMessage()
            throws TransportException, JMSException, IOException
        {
            JmsMessage jmsTransportMessage = null;
            String messageParseErrorString = null;

            try
            {
                MessageBuilder jmsTransportMessageBuilder =
                    MessageBuilderFactory.getInstance(jmsMessage);

                // A null builder means the message type is not supported; the error text names its
                // simple class name, so a message of class Foo gives "Received unsupported JMS
                // message type: Foo".
                if (jmsTransportMessageBuilder != null)
                {
                    // Build the JMS transport message
                    jmsTransportMessage = jmsTransportMessageBuilder.buildJmsMessage(jmsMessage);
                }
                else
                {
                    messageParseErrorString =
                        "Received unsupported JMS message type: "
                            + jmsMessage.getClass().getSimpleName();
                }
            }
            catch (Exception e)
            {
                // Error happened somewhere
                messageParseErrorString = e.getClass().getSimpleName() + "; " + e.getMessage();
            }

            // Reached for an unsupported type or any build exception. The message is rebuilt by
            // the problem-message builder and marked rejected with the error text, so it is still
            // dispatched and listeners on the queue get a result instead of waiting.
            if (jmsTransportMessage == null)
            {
                logger.error("Unable to process JMS message " + uniqueJMSMessageId + ".  "
                             + messageParseErrorString);
                // If we can't determine the message type, or the message wasn't parsed
                // correctly, we return a rejected transport message so that the
                // workflows that are listening for something that will always be on
                // this queue don't get stuck.
                UnknownMessageBuilder problemMessageBuilder =
                    MessageBuilderFactory.getInstanceForProblemMessage(jmsMessage);
                // Build the JMS transport message
                jmsTransportMessage = problemMessageBuilder.buildJmsMessage(jmsMessage);

                // Add the error text so as to reject this message.
                problemMessageBuilder.buildRejectedCollaborationMessage(jmsTransportMessage,
                                                                        getSettings(),
                                                                        messageParseErrorString);
                // Tells onMessage to ack this message even if dispatch fails, so an unparseable
                // message is removed rather than redelivered.
                badMessageWasRejected = true;
            }

            return jmsTransportMessage;
        }

        protected boolean shouldConsumeMessage(String uniqueId)
        {
            // Defaults to consuming; the duplicate query only runs when the message is flagged
            // redelivered, was delayed by the throttle, or jms.duplicateMessageCheck is true.
            boolean consumeMessage = true;

            try
            {
                if (jmsMessage.getJMSRedelivered())
                {
                    logger.info("  Message with id " + uniqueId
                                + " had JMSRedelivered flag set to true, could be duplicate?");
                }
                else if (delayedAssumeRedelivered)
                {
                    logger.info("  Message with id " + uniqueId
                                + " may have been delayed, checking for duplicate.");
                }

                if (jmsMessage.getJMSRedelivered() || delayedAssumeRedelivered
                    || SystemProperties.getValueAsBoolean("jms.duplicateMessageCheck", false))
                {
                    // Query custom data for duplicate message.
                    LegacyQuery<com.elronor.collaboration.Message.CustomData> customDataQuery =
                        PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                          com.elronor.collaboration.Message.CustomData.class);
                    customDataQuery.appendEQ("name", "JMS_UniqueMessageID");
                    customDataQuery.appendAnd();
                    customDataQuery.appendEQ("value", uniqueId);

                    // Any positive count means a CustomData row already holds this id under
                    // JMS_UniqueMessageID, so the message is skipped; query errors are not caught
                    // here and reach the catch in primRun.
                    long count = customDataQuery.executeCountQuery();
                    if (count > 0)
                    {
                        // If a dup exists, then don't consume the msg.
                        consumeMessage = false;
                    }
                }
            }
            catch (JMSException e)
            {
                // Only a JMSException from reading the message is absorbed here, and the message
                // is then consumed.
                logger
                       .warn("JMS Exception while inspecting JMSRedelivered flag on JMS Message object.  Ignoring (message will be consumed).",
                             e);
            }

            return consumeMessage;
        }
    }

    /**
     * Logs an error and publishes a Messaging_Transport_ReceiveFailure event for the owner
     * exchange point; callers either run it inline with execute or hand it off with schedule.
     */
    public class PublishErrorEventTask extends Task
    {
        private String errorText;

        private Exception e;

        public PublishErrorEventTask(String pErrorText, Exception pE)
        {
            super();
            errorText = pErrorText;
            e = pE;
        }

        /**
         * Sends an event with the specified error message
         * 
         */
        public void execute()
        {
            // Log
            logger.error(errorText, e);

            // Publish
            ExtendedEventContent extendedEventContent = new ExtendedEventContent("Error");
            extendedEventContent.add("Error", errorText);
            // Add 'ExchangePointId' as a ribbon content
            extendedEventContent.add(addExchangePointContent());

            // The event carries the error text plus a nested ExchangePointId content holding the
            // owner's object id as a string.
            Event.publish(EventType.Messaging_Transport_ReceiveFailure, new TransportEventContent(
                                                                                                  getOwnerExchangePointId()),
                          extendedEventContent);
        }

        public ExtendedEventContent addExchangePointContent()
        {
            ExtendedEventContent extendedEvent = new ExtendedEventContent("ExchangePointId");

            extendedEvent.add("Id", getOwnerExchangePointId().getObjectId().toString());

            return extendedEvent;
        }
    }
}
