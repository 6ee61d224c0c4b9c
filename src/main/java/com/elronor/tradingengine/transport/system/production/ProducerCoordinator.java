/*
 * Tracks, across the cluster, how many production jobs run for each exchange point and answers
 * whether new ones may start. Each exchange point OID maps, under its decimal string form, to a
 * ProducerSubCoordinator created on first use. Most public calls first wait until start has
 * finished and then delegate under the read lock. rebuildState, run at start and when a TE node
 * stops, takes the write lock, clears the map and refills the active counts from the cluster-wide
 * tally gathered by ProducerCoordinatorStateBuilder. A ProducerScheduleMonitor receives exchange
 * point and scheduler events and is told of failover coordinator starts and finishes.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduler;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * This is the cluster singleton whose responsibility it is to track existing production jobs and schedule new Production jobs.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "the boolean field is just a flag to check initialization")
public class ProducerCoordinator extends ClusterSingleton implements IProducerCoordinator {
    private static final Logger logger = Logger.getLogger(ProducerCoordinator.class.getName());

    /**
     * Written only inside methods synchronized on this object; the unsynchronized reads in public
     * methods are a quick check that waitUntilStarted repeats under the monitor.
     */
    private boolean started = false;

    private final ProducerScheduleMonitor monitor = new ProducerScheduleMonitor();

    /**
     * Keys are Long.toString of the exchange point OID; all lookups go through getSubCoordinator.
     */
    private final HashMap<String, ProducerSubCoordinator> subCoordinators = new HashMap<String, ProducerSubCoordinator>();
    /**
     * The read lock lets delegations run alongside each other; only rebuildState takes the write
     * lock, which keeps every delegation out while the map is cleared and refilled.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static IProducerCoordinator getInstance() {
        return (IProducerCoordinator)ClusterSingleton.getInstance(ProducerCoordinator.class);
    }

    private ProducerCoordinator() {
    }

    public static String[] getSupportedNodeTypes() {
        return new String[] {"CN", "TE"};
    }

    public static void startup() {
        if(logger.isDebugEnabled()){
            logger.debug("Registering ProducerCoordinator for automatic startup");
        }
        // Only registers the class with SingletonStarter; this method does not call start.
        SingletonStarter.getInstance().register(ProducerCoordinator.class);
    }

    public static void shutdown() {
        if(logger.isDebugEnabled()){
            logger.debug("Deregistering ProducerCoordinator for automatic startup");
        }
        SingletonStarter.getInstance().deregister(ProducerCoordinator.class);
        // stop returns at once if started is false, so this is harmless when start never
        // completed.
        getInstance().stop();
    }

    /**
     * Synchronized with stop and waitUntilStarted; because of the started check, a second call
     * returns without doing anything.
     */
    public synchronized void start() {
        if(started) {
            return;
        }
        ClusterInfo.getInstance().registerListener(getInstance());

        if(logger.isDebugEnabled()){
            logger.debug("Calling rebuildState()");
        }
        // The result is discarded; the call only makes sure the ProductionQueue instance is
        // obtained before the state is rebuilt.
        ProductionQueue.getInstance();

        // The rebuild finishes before the monitor is registered for exchange point and scheduler
        // events.
        rebuildState();
        ExchangePointListenerRegistry.getInstance().addExchangePointListener(monitor);
        ExchangePointScheduler.getInstance().addExchangePointNotification(monitor);
        // started is set and waiters are woken only after the rebuild and the listener
        // registration, so no caller blocked in waitUntilStarted proceeds against an empty map.
        started = true;
        notifyAll();
        if(logger.isDebugEnabled()){
            logger.debug("Done starting ProducerCoordinator");
        }
    }

    public synchronized void stop() {
        if(!started) {
            return;
        }
        ClusterInfo.getInstance().deregisterListener(getInstance());
        ExchangePointListenerRegistry.getInstance().removeExchangePointListener(monitor);
        ExchangePointScheduler.getInstance().removeExchangePointNotification(monitor);
        // Nothing is notified here; after stop, calls that check started block in waitUntilStarted
        // until start runs again.
        started = false;
        if(logger.isDebugEnabled()){
            logger.debug("Done stopping ProducerCoordinator");
        }
    }

    private void rebuildState() {
        lock.writeLock().lock();
        try {
            if(logger.isDebugEnabled()) {
                logger.debug("Acquiring the state of all the ProducerFactories");
            }

            // The flow here is very important: 1) Go out and get the state of the totality of the several
            // ProducerFactories that exist in the cluster. 2) reset the sub coordinators. 3) Use that data to
            // rebuild the sub coordinators. 4) invoke monitor.rebuildState()
            ProducerCoordinatorStateBuilder stateBuilder = new ProducerCoordinatorStateBuilder();

            // Every sub-coordinator is discarded; exchange points with no reported tasks get a
            // fresh one on demand from the next getSubCoordinator call.
            subCoordinators.clear();

            // Counts are summed across nodes by the builder: if one TE node reports {"42":2} and
            // another {"42":1,"7":3}, the sub-coordinator for 42 is set to 3 active producers and
            // the one for 7 to 3.
            HashMap<String, Integer> activeTasks = stateBuilder.getNumActiveTasks();
            for (Map.Entry<String, Integer> entry : activeTasks.entrySet()) {
                // Keys arrive as strings from the nodes and are parsed back to long; a non-numeric
                // key throws NumberFormatException out of rebuildState.
                ProducerSubCoordinator subCoordinator = getSubCoordinator(Long.parseLong(entry.getKey()));
                subCoordinator.setActiveProducers(entry.getValue());
            }

            if(logger.isDebugEnabled()) {
                logState();
            }
        }
        finally {
            lock.writeLock().unlock();
        }
        // Called after the write lock has been released, once the sub-coordinators are already
        // rebuilt.
        monitor.rebuildState();
    }

    private void logState() {
        for (String exchangePointFingerprint : subCoordinators.keySet()) {
            logger.debug("ExchangePointOID " + exchangePointFingerprint + " has "
                    + subCoordinators.get(exchangePointFingerprint).getActiveProducers()
                    + " active jobs");
        }
    }

    /**
     * delegates to the corresponding ProducerSubCoordinator for the given exchange point OID
     **/
    public Boolean canProduceNow(
            NodeId nodeId,
            long exchangePointOID,
            long partnerOID,
            long messageOID,
            int maxConcurrentConnections,
            boolean useMaxConcurrent,
            boolean isScheduledOn,
            boolean forceQueue,
            String sequenceId,
            long sequenceNum,
            boolean isResendOrRetry,
            long timeout) {

        if (!started) {
            waitUntilStarted();
        }

        // If production requires sequencing, then we must
        // make sure we are sending this in the correct
        // order.
        if (!StringUtil.isNullEmptyOrBlank(sequenceId)) {
            // Sequence checks synchronize on this coordinator, the same monitor that start, stop
            // and waitUntilStarted use, so only one sequence check runs at a time across all
            // sequences.
            synchronized (this) {
                if (!SequenceCoordinator.getInstance().isNextInSequence(
                    sequenceId, sequenceNum, isResendOrRetry, timeout)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Not next in sequence. Could not produce message with oid: " +
                                messageOID + " seq id: " + sequenceId + " seq number: " + sequenceNum);
                        }
                    // When the message is not next in its sequence, the concurrency check is never
                    // reached and nothing is counted for it.
                    return Boolean.FALSE;
                }
            }
        }

        // The sequence check happens before this lock is taken, so a message that is next in
        // sequence can still be refused by the sub-coordinator.
        lock.readLock().lock();
        try {
            ProducerSubCoordinator subCoordinator = getSubCoordinator(exchangePointOID);
            return subCoordinator.canProduceNow(nodeId, partnerOID, messageOID, maxConcurrentConnections,
                useMaxConcurrent, isScheduledOn, forceQueue);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Delegate this to the production queue.
     */
    public void requeueMessage(NodeId nodeId, long exchangePointOID, long partnerOID, long messageOID,
                               boolean forceQueue) {
        if (!started) {
            waitUntilStarted();
        }
        lock.readLock().lock();
        try {
            // The queue records the node's name rather than the NodeId; membershipChange passes a
            // node name of the same kind when a TE node stops.
            ProductionQueue.getInstance().addItemToQueue(messageOID, exchangePointOID, partnerOID, nodeId.getName(),
                forceQueue);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * delegates to the corresponding ProducerSubCoordinator for the given exchange point OID
     **/
    public Boolean canInitiatePollingProducerNow(long exchangePointOID, int maxConcurrentConnections) {
        if (!started) {
            waitUntilStarted();
        }
        lock.readLock().lock();
        try {
            ProducerSubCoordinator subCoordinator = getSubCoordinator(exchangePointOID);
            return subCoordinator.canInitiatePollingProducerNow(maxConcurrentConnections);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * delegates to the corresponding ProducerSubCoordinator for the given exchange point OID
     **/
    public Boolean canProduceQueuedMessageNow(ProductionQueuedItem queuedItem, int maxConcurrentConnections,
                                              boolean isForwardExchangePoint) {
        if (!started) {
            waitUntilStarted();
        }
        lock.readLock().lock();
        try {
            // The exchange point is taken from the queued item itself, not from a separate
            // argument.
            ProducerSubCoordinator subCoordinator = getSubCoordinator(queuedItem.getProductionExchangePointOID());
            return subCoordinator.canProduceQueuedMessageNow(queuedItem, maxConcurrentConnections,
                isForwardExchangePoint);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    public void jobFinished(NodeId nodeId, long exchangePointOID, String connectionId) {
        this.jobFinished(nodeId, exchangePointOID, connectionId, false);
    }

    public void jobFinished(NodeId nodeId, long exchangePointOID, String connectionId,
                            boolean singleProductionMode) {
        if (!started) {
            waitUntilStarted();
        }
        lock.readLock().lock();
        try {
            ProducerSubCoordinator subCoordinator = getSubCoordinator(exchangePointOID);
            subCoordinator.jobFinished(nodeId, connectionId, singleProductionMode);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Thin method that retrieves queued item from queue and delegates to sub-coordinator to handle.
     */
    public void releasedQueuedMessage(NodeId nodeId, String connectionId) {
        lock.readLock().lock();
        try {
            // Takes the next queued item tagged with this connection id; when none carries it,
            // only a warning is logged and no sub-coordinator is called.
            ProductionQueuedItem queueItem = ProductionQueue.getInstance().getNextQueueItemByConnectionId(connectionId);
            if (queueItem == null) {
                logger.warn("Could not find queued item to release from the queue");
                return;
            }
            ProducerSubCoordinator subCoordinator = getSubCoordinator(queueItem.getProductionExchangePointOID());
            subCoordinator.releasedQueuedMessage(queueItem, nodeId, connectionId);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Delegates to the Production Queue to tag an item that is freshly queued with the task's
     * connectionId.
     */
    public long isMessageQueued(ProductionQueueFilter productionQueueFilter) {
        lock.readLock().lock();
        try {
            // The lock only keeps the tagging from overlapping a rebuild; the returned long is
            // whatever the queue's tagging call returns.
            return ProductionQueue.getInstance().tagMessageWithConnectionId(productionQueueFilter);
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * wait patiently until the job coordinator is ready to dole out tokens.
     */
    private synchronized void waitUntilStarted() {
        // The loop makes any wakeup that arrives before started is true wait again;
        // InterruptedException is swallowed, so an interrupted caller keeps waiting and the
        // thread's interrupt flag stays cleared.
        while(!started) {
            try {
                if(logger.isDebugEnabled()){
                    logger.debug("ProducerCoordinator has not completed starting, waiting until receive started notification");
                }
                wait();
                if(logger.isDebugEnabled()){
                    logger.debug("Notified that ProducerCoordinator has completed started.");
                }
            }
            catch(InterruptedException e){
                //continue processing
            }
        }
    }

    /**
     * get the corresponding sub coordinator for the exchange point OID. If one does not exist, create it.
     **/
    private ProducerSubCoordinator getSubCoordinator(long exchangePointOID) {
        // Lookup and creation both happen under the map's lock, so two callers for the same OID
        // never create two sub-coordinators.
        ProducerSubCoordinator subCoordinator;
        synchronized (subCoordinators) {
            // Uses the same Long.toString form as the keys written in rebuildState, so counts
            // restored there are found here.
            subCoordinator = subCoordinators.get(Long.toString(exchangePointOID));
            if(subCoordinator == null) {
                subCoordinator = new ProducerSubCoordinator(exchangePointOID);
                subCoordinators.put(Long.toString(exchangePointOID), subCoordinator);
            }
        }
        return subCoordinator;
    }

    /**
     * A method called by the clustering layer indicating that a membership change has occurred.
     * When a TE node has stopped, the state of the system is rebuilt and the stopped node's
     * connection ids are cleared from the production queue.
     */
    public void membershipChange(NodeId node, State prevState, State newState) {
        // Only TE nodes moving to Stopped trigger anything; every other node type and state change
        // is ignored.
        if (node.getType().equals("TE")) {
            if (newState == State.Stopped) {
                // The rebuild asks only the started TE nodes, so the stopped node's jobs no longer
                // count before its connection ids are cleared from the queue.
                rebuildState();
                ProductionQueue.getInstance().clearConnectionIdFromStoppedNode(node.getName());
            }
        }
    }

    public void startedOn(NodeId node) {
        // Failover events wait for start, so the monitor only sees them once it has been
        // registered and the state rebuilt.
        if (!started) {
            waitUntilStarted();
        }

        monitor.failoverCoordinatorStartedOn(node);
    }

    public void finishedOn(NodeId node) {
        if (!started) {
            waitUntilStarted();
        }

        monitor.failoverCoordinatorFinishedOn(node);
    }
}
