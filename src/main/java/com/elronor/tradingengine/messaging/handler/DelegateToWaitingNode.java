/*
 * Finds which started cluster node holds the synchronous connection named in a message's
 * ConnectionId metadata and hands the message to that node. shouldDelegate must run first: it
 * returns false when the connection is in the local ConnectionCache or no node claims it, and
 * otherwise records the owning node that delegate then sends a DelegateClusterMessage to.
 */
package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.webservices.protocols.ebxml.NodeOwnsConnectionMessage;

import org.apache.log4j.Logger;

public class DelegateToWaitingNode {

    private static final Logger logger = Logger.getLogger(DelegateToWaitingNode.class);

    private Message message;
    private String connectionId;
    private String coreId;
    /**
     * Null until shouldDelegate finds an owner; delegate is only meaningful after shouldDelegate
     * returned true.
     */
    private NodeId owningNode;

    public DelegateToWaitingNode(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null");
        }
        this.message = message;
        this.connectionId = message.getMetadata("ConnectionId");
        this.coreId = message.getCoreId();
    }

    public boolean shouldDelegate() {
        // connection already exists, DO NOT delegate
        Connection connection = ConnectionCache.getInstance().find(connectionId);

        // A locally cached connection means this node can answer on it itself.
        if (connection != null) {
            return false;
        }

        // Cluster Membership
        owningNode = findOwningNode();

        // No owning node found, DO NOT delegate
        if (owningNode == null) {
            return false;
        }

        return true;
    }

    private NodeId findOwningNode() {
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for Cluster Node which owns ConnectionId " + connectionId + " CoreId: " + coreId);
        }

        // Nodes are asked one at a time with a blocking request, and the first that answers true
        // is used; later nodes are not asked.
        for (NodeId node : ClusterInfo.getInstance().getStartedNodes(new String[] { "TE" })) {
            try {
                // send and wait for response
                if (!nodeOwnsConnection(node)) {
                    continue;
                }
                logger.debug("Found Cluster Node " + node.getFullName() + " which owns ConnectionId " + connectionId + ", delegating processing to owning Cluster Node");

                // found connection owner, delegate!
                return node;
            }
            catch(InterruptedException e) {
                // Restores the interrupt flag and gives up on the search, so the caller falls back
                // to local processing.
                Thread.currentThread().interrupt();
                return null;
            }
            // NOT FATAL, write to log, check next Node
            catch(Exception e) {
                // A failing node, including one whose reply is null and cannot be unboxed, is
                // skipped and the next node is tried.
                logger.warn(null, e);
            }
        }

        // No synchronous connection owner found, local processing required
        return null;
    }

    private boolean nodeOwnsConnection(NodeId destNode) throws NotAMemberException, InterruptedException {
        // The reply is expected to be a Boolean produced by NodeOwnsConnectionMessage on the
        // destination node.
        return (Boolean) Messenger.getInstance().sendWithResponse(new NodeOwnsConnectionMessage(connectionId), destNode);
    }

    public void delegate() {
        try {
            // Fire-and-forget send; the receiving node schedules the message, and failures there
            // are not reported back.
            Messenger.getInstance().send(new DelegateClusterMessage(coreId), owningNode);
        }
        catch(NotAMemberException e) {
            logger.error("Unexpected exception delegating message to waiting node. CoreId: " + coreId, e);
            // If the owner has left the cluster, the message is rejected here instead of being
            // processed locally; no exception reaches the caller.
            message.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("RejectedReason", "Cluster NotAMemberException delegating message to waiting node: " + owningNode));
        }
    }
}
