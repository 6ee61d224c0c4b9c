/*
 * Declares the cluster-wide singleton that decides whether a node may start production now,
 * whether triggered by a message, by polling or from the queue, and that is told when jobs finish,
 * messages are requeued or queued messages are released. Because it extends the membership and
 * failover-coordinator listener types, one implementation also receives cluster membership changes
 * and failover-coordinator events.
 */
package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.singleton.ISingleton;
import com.elronor.tradingengine.cluster.failover.FailoverCoordinatorListener;

/**
 * Interface for the cluster singleton.
 */
public interface IProducerCoordinator extends ISingleton, MembershipListener, FailoverCoordinatorListener {
    /**
     * In the implementation shown, a non-blank sequenceId is checked for order first, and only
     * then are the per-exchange-point concurrency rules applied.
     */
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
        long timeout);

    public Boolean canInitiatePollingProducerNow(long exchangePointOID, int maxConcurrentConnections);

    public Boolean canProduceQueuedMessageNow(
        ProductionQueuedItem queuedItem,
        int maxConcurrentExchangePointConnections,
        boolean isForwardExchangePoint);

    public void jobFinished(NodeId nodeId, long exchangePointOID, String connectionId);

    public void jobFinished(NodeId nodeId, long exchangePointOID, String connectionId, boolean singleProductionMode);

    public void requeueMessage(
        NodeId nodeId,
        long exchangePointOID,
        long partnerOID,
        long messageOID,
        boolean forceQueue);

    public void releasedQueuedMessage(NodeId nodeId, String connectionId);

    public long isMessageQueued(ProductionQueueFilter productionQueueFilter);
}
