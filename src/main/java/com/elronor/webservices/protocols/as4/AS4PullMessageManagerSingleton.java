/*
 * Keeps, on one cluster node, a map from AS4 message partition channel (MPC) URIs to per-channel
 * lock objects, each holding the object ids of the AS4 HTTP and HTTPS exchange points configured
 * for that channel. start() builds the map from the default channel plus the persisted exchange
 * points, then registers for exchange point change notifications, which move ids between channels
 * under the write lock. Pull requests enter through getNextWaitingProcessingMessage, which holds
 * the read lock, serializes on the channel's lock object, picks the oldest waiting message, moves
 * it to the triggered pull state and schedules a send handler job on the node that owns the
 * pulling connection. The pull and notification methods first block until start() has marked the
 * map initialized.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.dalrolia.util.StringUtil;
import com.codahale.metrics.Timer;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.TriggeredPullProcessingState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.collaboration.transport.http.AS4HttpExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.IAS4ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.ScheduleMessageHandlerJobMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * This class implements a one node representation of the distributed cluster lock. The design centralizes cluster
 * synchronization to one node, further reducing the complexity of the distributed lock implementation to the locks on
 * each individual MPC.
 */
public class AS4PullMessageManagerSingleton extends ClusterSingleton implements IAS4PullMessageManager,
        ExchangePointListener {

    private static final Logger             logger = Logger.getLogger(AS4PullMessageManagerSingleton.class.getName());

    /**
     * Returned by getNextWaitingProcessingMessage instead of a message id: 0 when no message is
     * handed out, -1 when processing failed with an exception.
     */
    public static final int RESPONSE_NO_MESSAGE = 0;
    public static final int RESPONSE_ERROR = -1;


    //The metric used to measure the time it takes for the server to respond to a polling agent
    private static final String METRIC_MPC         =
            Metrics.getName("AS4PollingClusterSingleton", "responseTime");
    //The metrics for time spent waiting for a message to become available
    private Timer queryResponseTimer;
    
    /**
     * Keyed by MPC URI. start and the notification methods change it under the write lock, and
     * pulls read it under the read lock. The values also serve as monitors that serialize pulls
     * per channel.
     */
    private Map<String, MessagePartitionChannelLock> mpcLocks;

    /**
     * The read side is shared by concurrent pulls; the write side is exclusive for map changes and
     * for waiting on initialization.
     */
    private ReadWriteLock             mpcUpdaterLock;
    /**
     * The condition is taken from the write lock because read locks of ReentrantReadWriteLock do
     * not support conditions, so both awaiting and signalling require holding the write lock.
     */
    private Condition                 initializationCheck;
    /**
     * Atomic so waitIfNotInitialized can skip locking entirely once start has finished.
     */
    private AtomicBoolean             clusterInitialized;

    /**
     * Name of the local node, compared with the callingNode argument to choose between scheduling
     * locally and scheduling remotely.
     */
    private String                    hostingNode;

    public static IAS4PullMessageManager getInstance() {
        return (IAS4PullMessageManager) getInstance(AS4PullMessageManagerSingleton.class);
    }

    private AS4PullMessageManagerSingleton() {
        mpcLocks = new HashMap<>();
        mpcUpdaterLock = new ReentrantReadWriteLock();
        initializationCheck = mpcUpdaterLock.writeLock().newCondition();
        clusterInitialized = new AtomicBoolean(false);
    }

    /**
     * @see com.dalrolia.cluster.singleton.ClusterSingleton#getSupportedNodeTypes
     */
    public static String[] getSupportedNodeTypes() {
        // Only nodes of type "TE" are declared as able to host this singleton; the same type is
        // used below to find started nodes and to broadcast failover.
        return new String[] {"TE"};
    }

    /**
     * This method should be called exclusively by the service starter for this cluster!!!
     */
    public static void startup() {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering AS4PullMessageManagerSingleton for automatic startup");
        }
        SingletonStarter.getInstance().register(AS4PullMessageManagerSingleton.class);
    }

    /**
     * This method should be called exclusively by the service starter for this cluster, on shutting down!!!
     */
    public static void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deregistering AS4PullMessageManagerSingleton for automatic startup");
        }
        SingletonStarter.getInstance().deregister(AS4PullMessageManagerSingleton.class);
    }

    @Override
    public final void start() {
        // The write lock is held for the whole start, so pulls and notifications arriving early
        // wait in waitIfNotInitialized until the map is complete.
        lockForUpdate();
        try {
            logger.info("Starting the AS4 Pull message cluster");
            
            hostingNode = ClusterInfo.getInstance().getLocalNodeId().getName();

            queryResponseTimer = Metrics.getInstance().timer(METRIC_MPC);

            //Default partition channel lock, the others are populated from the configured AS4 exchange points.
            MessagePartitionChannelLock defaultMPC = new MessagePartitionChannelLock(
                    "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC");
            // The default channel lock is created up front so a pull on the default channel finds
            // a lock even if no exchange point names it; isDroppable never removes it.
            mpcLocks.put("http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC", defaultMPC);
            populateLocksForExchangePoint(AS4HttpExchangePoint.class);
            populateLocksForExchangePoint(AS4HttpsExchangePoint.class);
            // The listener is registered only after the initial population, and any notification
            // it delivers blocks on the write lock until start returns.
            ExchangePointListenerRegistry.getInstance().addExchangePointListener(this);

            // Called while the write lock is still held, which signalAll on the condition
            // requires.
            setInitialized();
            logger.info("Finished starting the AS4 Pull message cluster");
        } finally {
            unlock();
        }
    }

    /**
     * Loads every persisted exchange point of the given type through the current entity manager
     * and adds its object id to the lock for its MPC, creating the lock on first use; a blank MPC
     * is filed under the default channel. It mutates the plain HashMap, so it runs only from start
     * under the write lock.
     */
    private <T extends HttpExchangePoint>  void populateLocksForExchangePoint(Class<T> exchangePointClassType) {
        LegacyQuery<T> query = PersistenceUtil
                .createLegacyQuery(PersistenceUtil.currentEntityManager(), exchangePointClassType);
        List<T> results = query.execute();
        for(T as4ExchangePoint : results) {
            // The cast relies on both AS4 exchange point classes implementing IAS4ExchangePoint.
            String currentMPC = ((IAS4ExchangePoint)as4ExchangePoint).getMpc();
            if (StringUtil.isNullEmptyOrBlank(currentMPC)) {
                currentMPC = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
            }
            MessagePartitionChannelLock messagePartitionChannelLock = mpcLocks.get(currentMPC);
            if (messagePartitionChannelLock == null) {
                messagePartitionChannelLock = new MessagePartitionChannelLock(currentMPC);
                mpcLocks.put(currentMPC, messagePartitionChannelLock);
            }
            messagePartitionChannelLock.getExchangePointOIDs().add(as4ExchangePoint.getObjectId());
        }
    }

    @Override
    public final void stop(){
        logger.info("Stopping the AS4 Pull message cluster");

        //Dereference all remaining locks and exchange points, at this stage we expect all connections to time out, i.e.,
        //there are no more calls into this object. So replace the lock map with an empty one.
        mpcLocks = new HashMap<>();
        // Drops the response time timer that start registered under the same metric name.
        Metrics.getInstance().remove(METRIC_MPC);
    }

    /**
     * This method will do the following:
     * <ol>
     *  <li> The call has to be synchronized on a per MPC basis
     *  <li> Find the next message waiting to be pulled (ordered by origination time)
     *    <li> If no message is found we exit
     *  <li> If a message is found perform the following:
     *    <ol>
     *      <li> Set the connection, sender and receiver details and transition it to the triggered pull state
     *      <li> Create the send handler job and schedule it on the node owning the connection
     *    </ol>
     * </ol>
     */
    @Override
    public long getNextWaitingProcessingMessage(String messageProcessingChannel, Long pullRequestMessageOID,
                                                String connectionId,
                                                String senderPartyId, String senderRoutingId,
                                                String senderExchangePointOID, String receiverPartyId,
                                                String receiverRoutingId, String callingNode) {
        waitIfNotInitialized();

        // The timer covers lock waiting, the query and the transaction, and is stopped in the
        // outer finally on every return path.
        Timer.Context context = queryResponseTimer.time();
        mpcUpdaterLock.readLock().lock();
        try {
            // A null or blank channel is looked up under the default URI, the same key start and
            // the notification methods use for blank MPCs.
            String mpcLock = StringUtil.isNullEmptyOrBlank(messageProcessingChannel)
                    ? "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC"
                    : messageProcessingChannel;
            MessagePartitionChannelLock lock = mpcLocks.get(mpcLock);
            // A channel no exchange point is configured for returns 0 without touching the
            // database.
            if (lock == null) {
                logger.warn("Received request for a non monitored MPC: " + messageProcessingChannel);
                return RESPONSE_NO_MESSAGE;
            }
            // Synchronizing on the channel's lock object means two pollers on the same channel
            // cannot both select the same oldest message, while pulls on other channels run in
            // parallel under the shared read lock.
            synchronized (lock) {

                // A fresh entity manager per pull; it is closed on the no-message path just below
                // or in the inner finally on every other path.
                EntityManager entityManager = PersistenceUtil.createEntityManager();
                // The query runs outside any transaction; the selected message is refreshed once
                // its token is held.
                Message message = getNextWaitForProcessingMessage(messageProcessingChannel, entityManager, receiverPartyId,
                            senderPartyId);
                if (message == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No waiting message found for MPC: " + messageProcessingChannel);
                    }
                    entityManager.close();
                    return RESPONSE_NO_MESSAGE;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Generating pull trigger reply for message: " + message.getCoreId() +
                                    " on connection id: " + connectionId);
                }
                String messageCoreId = message.getCoreId();
                try {
                    //Acquire the message token so it can be transitioned in this thread.
                    TokenManager.getInstance().getToken(messageCoreId);
                    entityManager.getTransaction().begin();
                    // Refreshing after the token is held and the transaction has begun makes the
                    // state check below see any change committed by another thread between the
                    // query and now.
                    message.refresh();
                    // Messages failing this state check fall to the else branch, whose no-message
                    // return still commits the transaction in the finally block.
                    if (!message.isFinalState() || "PullWaitProcessingState".equals(message.getCurrentStateType())
                            || "ChildPullWaitProcessingState".equals(message.getCurrentStateType())) {
                        // The connection id and party details are stamped on the message and, for
                        // a parent message, on each child, so parent and children carry the same
                        // values.
                        message.setMetadata("ConnectionId", connectionId);
                        setSenderAndReceiver(entityManager, message, receiverPartyId, receiverRoutingId, senderPartyId,
                                senderRoutingId, senderExchangePointOID);

                        //Set these details on the children too.
                        MessageState parentMessageState = message.getState("Parent");
                        if (parentMessageState != null) {
                            List<Message> childMessages = ((ParentMessageState)parentMessageState).getChildren();
                            for (Message childMessage : childMessages) {
                                childMessage.setMetadata("ConnectionId", connectionId);
                                setSenderAndReceiver(entityManager, childMessage, receiverPartyId, receiverRoutingId,
                                        senderPartyId, senderRoutingId, senderExchangePointOID);
                            }
                        }

                        if (messageProcessingChannel == null ||
                                "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC"
                                        .equals(messageProcessingChannel)) {
                            message.setMetadata("ebXML.MessagePartitionChannel",
                                    messageProcessingChannel);
                        }
                        // The new state references the pull request message, looked up by its OID
                        // in the same entity manager and transaction.
                        message.transitionState(new TriggeredPullProcessingState(
                                entityManager.find(Message.class, pullRequestMessageOID)));

                        // The job is persisted in the same transaction as the state change, so
                        // both are committed or rolled back together.
                        AS4MessageSendHandlerJob handlerJob = AS4Util.createPulledMessageToProtocolSender(message);
                        entityManager.persist(handlerJob);
                        //Local to the polling station, schedule it directly.
                        if (hostingNode.equals(callingNode)) {
                            // A job for the local node is scheduled immediately in this thread
                            // while the transaction is still open, unlike the remote case, which
                            // waits for the commit.
                            handlerJob.schedule();
                        } else {
                            NodeId nodeOwningConnection = ClusterInfo.getInstance().getNodeId(callingNode);
                            // Only a known node that is currently a started TE node can receive
                            // the job; otherwise the message is rejected.
                            Set<NodeId> nodes = ClusterInfo.getInstance().getStartedNodes("TE");
                            if (nodeOwningConnection != null && nodes.contains(nodeOwningConnection)) {
                                handlerJob.setNodeInfo(nodeOwningConnection);
                                //Schedule on the owning node once the transaction has been committed.
                                PersistenceUtil.registerTransactionAction(entityManager,
                                        new AS4JobScheduler(handlerJob, nodeOwningConnection));
                            } else {
                                //The node owning the connection is not running, reject the message.
                                message.reject("Node owning synchronous connection not running.");
                                // The job is removed again, the rejection is committed by the
                                // finally block, and the poller receives 0.
                                entityManager.remove(handlerJob);
                                return RESPONSE_NO_MESSAGE;
                            }
                        }
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("No message in Waiting for poll found for MPC: " + messageProcessingChannel);
                        }
                        return RESPONSE_NO_MESSAGE;
                    }
                } catch (Exception e) {
                    // Any exception rolls back the transaction and returns -1; the finally then
                    // finds no active transaction, closes the manager and returns the token.
                    logger.error("Exception while replying back to a pull request.", e);
                    if (entityManager.getTransaction().isActive()) {
                        entityManager.getTransaction().rollback();
                    }
                    return RESPONSE_ERROR;
                } finally {
                    // An active transaction is committed here on the normal and no-message
                    // returns; the exception return rolls back above. The token is returned only
                    // after the commit, so no other thread transitions the message before the new
                    // state is stored.
                    try {
                        if (entityManager.getTransaction().isActive()) {
                            entityManager.getTransaction().commit();
                        }
                    } finally {
                        entityManager.close();
                        //Always return the message token.
                        if (!StringUtil.isNullEmptyOrBlank(messageCoreId)) {
                            TokenManager.getInstance().returnToken(messageCoreId);
                        }
                    }
                }

                // Reached only on the success path, after the commit and the token return, giving
                // the poller the message's JPA id.
                return message.getJpaId();

            }
        } finally {
            mpcUpdaterLock.readLock().unlock();
            // The read lock is released before the timer is stopped, so the logged time does not
            // include any later waiting.
            long elapsed = context.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("Request for MPC: " + messageProcessingChannel +
                    " elapsed: " + TimeUnit.NANOSECONDS.toMillis(elapsed));
            }
        }
    }

    /**
     * Fills the sender party and routing id only when the message has no sender party yet, and
     * likewise for the receiver, resolving parties by id in the given entity manager and keeping
     * the routing id strings as override metadata. The delivery exchange id metadata is written
     * unconditionally.
     */
    private void setSenderAndReceiver(EntityManager currentEntityManager, Message message, String senderPartyId,
                                      String senderRoutingId, String receiverPartyId, String receiverRoutingId,
                                      String receiverExchangePointOID) {
        if (message.getSenderParty() == null) {
            message.setSenderRoutingId(RoutingId.getRoutingId(senderRoutingId, currentEntityManager));
            message.setMetadata("SenderRoutingIdOverride", senderRoutingId);
            message.setSenderParty(currentEntityManager.find(Party.class, senderPartyId));
        }
        if (message.getReceiverParty() == null) {
            message.setReceiverRoutingId(RoutingId.getRoutingId(receiverRoutingId, currentEntityManager));
            message.setMetadata("ReceiverRoutingIdOverride", receiverRoutingId);
            message.setReceiverParty(currentEntityManager.find(Party.class, receiverPartyId));
        }
        message.setMetadata("DeliveryExchangeId", receiverExchangePointOID);
        //Force the binary collaboration to be re-resolved using the sender and receiver.
        message.setBinaryCollaboration(null);
    }

    /**
     * For each saved AS4 exchange point, compares the channel its id is currently filed under with
     * the MPC now configured (blank meaning default) and, when they differ, moves the id from the
     * old lock to the new one, creating the new lock on demand. The whole batch runs under the
     * write lock, so no pull sees the map mid-change.
     */
    @Override
    public void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        waitIfNotInitialized();
        lockForUpdate();
        try {
            for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
                ExchangePoint ep = exchangePointId.find(PersistenceUtil.currentEntityManager());
                // Exchange points of other types, and ids that no longer resolve, since instanceof
                // is false for null, are skipped.
                if (!(ep instanceof AS4HttpsExchangePoint) && !(ep instanceof AS4HttpExchangePoint)) {
                    continue;
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Processing ExchangePoint with OID " + exchangePointId);
                }

                // A null result means the id is not filed anywhere yet; mpcLocks.get(null) then
                // finds nothing and the id is only added.
                String previousMPC = getMPCForExchangePointOID(exchangePointId.getObjectId());
                String currentMPC = ((IAS4ExchangePoint)ep).getMpc();
                if (StringUtil.isNullEmptyOrBlank(currentMPC)) {
                    currentMPC = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC";
                }

                // Example: an exchange point whose MPC changes from "urn:a" to blank gives
                // previous "urn:a" and current default URI; they differ, so the id leaves "urn:a"
                // and joins the default channel.
                if ((previousMPC != null && previousMPC.equals(currentMPC)) || (previousMPC == null && currentMPC == null)) {
                    continue;
                }
                // Moves the OID out of its old channel. A channel is dropped once no exchange
                // point refers to it, except the default channel.
                MessagePartitionChannelLock previousLock = mpcLocks.get(previousMPC);
                if (previousLock != null) {
                    previousLock.getExchangePointOIDs().remove(exchangePointId.getObjectId());
                    // A lock emptied by this removal is dropped, unless it is the default
                    // channel's.
                    if (isDroppable(previousLock)) {
                        mpcLocks.remove(previousMPC);
                    }
                }
                MessagePartitionChannelLock partitionChannelLock = mpcLocks.get(currentMPC);
                if (partitionChannelLock == null) {
                    partitionChannelLock = new MessagePartitionChannelLock(currentMPC);
                    mpcLocks.put(currentMPC, partitionChannelLock);
                }
                partitionChannelLock.getExchangePointOIDs().add(ep.getObjectId());
            }
        } finally {
            unlock();
        }
    }

    /**
     * A channel lock is dropped once no exchange point refers to it, except the default channel's.
     */
    private static boolean isDroppable(MessagePartitionChannelLock lock) {
        // Example: a channel holding only id 5 becomes empty once 5 is removed and is droppable,
        // unless its URI equals the default channel constant.
        return lock.getExchangePointOIDs().isEmpty() && !AS4Constants.DEFAULT_MPC_URI.equals(lock.getMpc());
    }

    /**
     * For each removed id, scans the channels, removes the id from the first lock that holds it,
     * drops that lock if it is now droppable, and stops scanning that id. Runs under the write
     * lock.
     */
    @Override
    public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds) {
        waitIfNotInitialized();
        lockForUpdate();
        if (logger.isDebugEnabled()) {
            logger.debug("Processing notify removed.");
        }
        try {
            for (DataStoreIdentity<ExchangePoint> exchangePointId : exchangePointIds) {
                Iterator<Map.Entry<String, MessagePartitionChannelLock>> mpcIterator = mpcLocks.entrySet().iterator();
                while (mpcIterator.hasNext()) {
                    MessagePartitionChannelLock messagePartitionChannelLock = mpcIterator.next().getValue();
                    if (messagePartitionChannelLock.getExchangePointOIDs().contains(exchangePointId.getObjectId())) {
                        messagePartitionChannelLock.getExchangePointOIDs().remove(exchangePointId.getObjectId());
                        if (isDroppable(messagePartitionChannelLock)) {
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException on the HashMap during the scan.
                            mpcIterator.remove();
                        }
                        break;
                    }
                }
            }
        } finally {
            unlock();
        }
    }

    /**
     * Selects the oldest message in "PullWaitProcessingState" whose partition channel metadata and
     * parties match, fetching at most one row. A blank channel or the default URI selects the
     * named query with the "defaultMPC" suffix and binds the default URI as the metadata value.
     */
    private Message getNextWaitForProcessingMessage(String messageProcessingChannel,
                                                    EntityManager entityManager, String senderPartyId,
                                                    String receiverPartyId) {
        boolean shouldDefaultMPCBeChecked = StringUtil.isNullEmptyOrBlank(messageProcessingChannel) ||
                messageProcessingChannel.equals(
                        "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC");
        TypedQuery<Message> query = entityManager.createNamedQuery(
                               (shouldDefaultMPCBeChecked
                                       ? "Messages.ByState.ByCustomData.BySenderReceiver.OrderByOriginationTime.defaultMPC"
                                       : "Messages.ByState.ByCustomData.BySenderReceiver.OrderByOriginationTime"),
                               Message.class);
        query.setParameter("currentStateType", "PullWaitProcessingState");
        query.setParameter("senderPartyId", senderPartyId);
        query.setParameter("receiverPartyId", receiverPartyId);
        query.setParameter("matadataName", "ebXML.MessagePartitionChannel");
        query.setParameter("metadataValue", (shouldDefaultMPCBeChecked
                ? "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC"
                : messageProcessingChannel));
        List<Message> results = query.setMaxResults(1)
                                     .setFirstResult(0)
                                     .getResultList();
        // An empty result gives null, which the caller answers with 0.
        return results.isEmpty() ? null : results.get(0);
    }

    protected void lockForUpdate() {
        mpcUpdaterLock.writeLock().lock();
    }

    protected void unlock() {
        mpcUpdaterLock.writeLock().unlock();
    }

    protected void waitIfNotInitialized() {
        // Fast path: once the flag is set, no lock is taken. Otherwise the write lock is held
        // while waiting, and the loop rechecks the flag after every wakeup; an interrupt is logged
        // and the wait resumes.
        if (!clusterInitialized.get()) {
            lockForUpdate();
            try {
                while (!clusterInitialized.get()) {
                    try {
                        initializationCheck.await();
                    } catch (InterruptedException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Interrupted while waiting for initialization condition");
                        }
                    }
                }
            } finally {
                unlock();
            }
        }
    }

    /**
     * The caller must hold the write lock, since signalAll on a Condition throws
     * IllegalMonitorStateException otherwise.
     */
    protected void setInitialized() {
        clusterInitialized.set(true);
        initializationCheck.signalAll();
    }

    /**
     * Linear scan returning the first channel whose id set holds the OID, or null; called under
     * the write lock.
     */
    private String getMPCForExchangePointOID(Long exchangePointOID) {
        for (Map.Entry<String, MessagePartitionChannelLock> channelLockEntry : mpcLocks.entrySet()) {
            if (channelLockEntry.getValue().getExchangePointOIDs().contains(exchangePointOID)) {
                return channelLockEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Pairs an MPC URI with the ids of the exchange points on that channel; the instance itself is
     * the monitor pulls on the channel synchronize on. Equality and hash use only the URI.
     */
    private static class MessagePartitionChannelLock {
        private String           mpc;
        private Set<Long> exchangePointOIDs;

        private MessagePartitionChannelLock(String mpc) {
            this.mpc = mpc;
            this.exchangePointOIDs = new HashSet<Long>();
        }

        public String getMpc() {
            return mpc;
        }

        public Set<Long> getExchangePointOIDs() {
            return exchangePointOIDs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessagePartitionChannelLock that = (MessagePartitionChannelLock) o;

            if (mpc != null ? !mpc.equals(that.mpc) : that.mpc != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return mpc != null ? mpc.hashCode() : 0;
        }
    }

    /**
     * Post-transaction action that tells the owning node to schedule the job only after the
     * commit, so that node never looks up a job that is not yet stored.
     */
    private static class AS4JobScheduler implements PostTransactionAction {

        private final AS4MessageSendHandlerJob messageSendHandlerJob;
        private final NodeId                   nodeOwningConnection;

        private AS4JobScheduler(AS4MessageSendHandlerJob messageSendHandlerJob, NodeId nodeOwningConnection) {
            this.messageSendHandlerJob = messageSendHandlerJob;
            this.nodeOwningConnection = nodeOwningConnection;
        }

        @Override
        public void postCommit() {
            try {
                // The message carries only the job's JPA id; the receiving node loads the job by
                // that id.
                Messenger.getInstance().send(new ScheduleMessageHandlerJobMessage(messageSendHandlerJob.getJpaId()),
                        nodeOwningConnection);
            } catch (Exception e) {
                //The transaction has already been committed, so log and trigger a failover.
                logger.error("Unexpected exception delegating message to pulling request node. CoreId: " +
                        messageSendHandlerJob.getJpaId(), e);
                // The commit cannot be undone here, so a failover trigger is broadcast to the TE
                // nodes instead.
                FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage(
                        "AS4PullMessageManagerSingleton.postCommitOnException",
                        "TE");
            }
        }

        @Override
        public void postRollback() {
            // Nothing is undone on rollback because no schedule message has been sent yet.
            logger.warn("Transaction rolled back. AS4 job not scheduled");
        }
    }
}
