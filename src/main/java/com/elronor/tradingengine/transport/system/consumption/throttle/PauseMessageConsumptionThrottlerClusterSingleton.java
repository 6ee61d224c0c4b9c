/*
 * Keeps the cluster-wide pause flag and reason and pushes them to the local pause checker of each
 * connected maintenance node. On start it asks those nodes for their local state and adopts the
 * first one that is not NotInitialized, falling back to a tuning parameter, then broadcasts. While
 * running it listens for membership changes and sends the current state to any node that reaches
 * Started. setStatus replaces the state and broadcasts again. startup and shutdown register and
 * deregister the class with SingletonStarter, which drives start and stop.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.tradingengine.transport.system.consumption.throttle.messages.GetPauseMessageConsumptionThrottlerState;
import com.elronor.tradingengine.transport.system.consumption.throttle.messages.PauseMessageConsumptionClusterMessage;
import com.elronor.util.TuningParameters;

import java.util.Set;

import org.apache.log4j.Logger;

public class PauseMessageConsumptionThrottlerClusterSingleton extends ClusterSingleton implements
        IPauseMessageConsumptionThrottlerClusterSingleton {

    private static final Logger logger = Logger.getLogger(PauseMessageConsumptionThrottlerClusterSingleton.class);

    /**
     * Read only when no node reports an initialized state; a missing value counts as false, which
     * leaves pickups running.
     */
    private static final String PAUSE_SYSTEM_CONSUMPTION_TUNING_PROPERTY = "systemThrottle.pausePickups";

    public static String[] getSupportedNodeTypes() {
        return NodeType.MAINTENANCE_NODE_TYPES;
    }

    public static void startup() {
        logger.info("Registering PauseMessageConsumptionThrottlerClusterSingleton");
        SingletonStarter.getInstance().register(PauseMessageConsumptionThrottlerClusterSingleton.class);
    }

    public static void shutdown() {
        logger.info("De-registering PauseMessageConsumptionThrottlerClusterSingleton");
        SingletonStarter.getInstance().deregister(PauseMessageConsumptionThrottlerClusterSingleton.class);
    }

    public static IPauseMessageConsumptionThrottlerClusterSingleton getInstance() {
        return (IPauseMessageConsumptionThrottlerClusterSingleton) getInstance(PauseMessageConsumptionThrottlerClusterSingleton.class);
    }

    /**
     * Written by start and setStatus; membershipChange reads them under the object lock so the
     * flag and reason are copied as a pair.
     */
    private boolean shouldEngage;
    private String reason;

    @Override
    public void membershipChange(NodeId node, State previousState, State newState) {
        // Bring a newly started node up to date with the current pause state.
        if (newState == State.Started) {
            PauseMessageConsumptionClusterMessage setStateClusterMessage;
            // The message is built under the lock so flag and reason match, but it is sent outside
            // the lock so a slow send does not hold up setStatus.
            synchronized (this) {
                setStateClusterMessage = new PauseMessageConsumptionClusterMessage(
                        shouldEngage,
                        reason);
            }
            broadcastToNode(node, setStateClusterMessage);
        }
    }

    @Override
    public void start() {
        logger.info("Initializing System Pause Message Consumption Singleton");

        // Registers as a listener so membershipChange receives node state changes until stop
        // deregisters it.
        ClusterInfo.getInstance().registerListener(getInstance());

        PauseMessageConsumptionThrottleChecker.State stateInCluster = getThrottledEngagedStatus();
        if (stateInCluster != PauseMessageConsumptionThrottleChecker.State.NotInitialized) {
            // A remote Enabled maps to engaged and Disabled to not engaged, both keeping that
            // node's reason.
            this.shouldEngage = PauseMessageConsumptionThrottleChecker.State.Enabled == stateInCluster;
            this.reason = stateInCluster.getReason();
        }
        else {
            // No node knows the state yet, so fall back to the startup tuning parameter
            this.shouldEngage = TuningParameters.getInstance().getBoolean(PAUSE_SYSTEM_CONSUMPTION_TUNING_PROPERTY, false);
            this.reason = this.shouldEngage ? "Pickups paused manually via startup tuning parameter." : null;
        }

        // Broadcast even when the state came from the cluster, so every connected maintenance node
        // ends up with the same flag and reason.
        broadcastStatus();
    }

    @Override
    public void stop() {
        ClusterInfo.getInstance().deregisterListener(getInstance());
    }

    /**
     * Synchronized so concurrent callers apply and broadcast one flag-and-reason pair at a time;
     * it returns true even if some sends fail.
     */
    @Override
    public synchronized boolean setStatus(boolean shouldEngage, String reason) {
        this.shouldEngage = shouldEngage;
        this.reason = reason;
        broadcastStatus();

        return true;
    }

    private void broadcastStatus() {
        Set<NodeId> connectedNodes = ClusterInfo.getInstance().getConnectedNodes(
                NodeType.MAINTENANCE_NODE_TYPES);
        // With no connected maintenance nodes nothing is sent, and the state stays only in this
        // singleton until membershipChange or a later broadcast.
        if (!connectedNodes.isEmpty()) {
            PauseMessageConsumptionClusterMessage clusterMessage = new PauseMessageConsumptionClusterMessage(
                    shouldEngage,
                    reason);

            // The same message object is sent to the nodes one after another in set order.
            for (NodeId nodeToSend : connectedNodes) {
                broadcastToNode(nodeToSend, clusterMessage);
            }
        }
    }

    private void broadcastToNode(NodeId nodeToSend, PauseMessageConsumptionClusterMessage message) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending: " + message + " to node: " + nodeToSend);
        }

        try {
            Messenger.getInstance().sendWithResponse(message, nodeToSend);
        }
        catch (NotAMemberException | InterruptedException e) {
            // Failures are logged per node and do not stop the loop; an interrupt is re-asserted
            // on the thread so callers can still see it.
            logger.warn("Could not send cluster message: " + message + " to node: " + nodeToSend, e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Queries connected maintenance nodes in turn and returns the first reply other than
     * NotInitialized. For example, replies of NotInitialized then Disabled yield Disabled, and any
     * later nodes are skipped.
     */
    private PauseMessageConsumptionThrottleChecker.State getThrottledEngagedStatus() {

        Set<NodeId> connectedNodes = ClusterInfo.getInstance().getConnectedNodes(
                NodeType.MAINTENANCE_NODE_TYPES);
        if (!connectedNodes.isEmpty()) {
            GetPauseMessageConsumptionThrottlerState messageConsumptionThrottlerChecker = new GetPauseMessageConsumptionThrottlerState();

            for (NodeId nodeToSend : connectedNodes) {
                try {
                    // The reply is the remote checker's State constant, as sent by
                    // GetPauseMessageConsumptionThrottlerState.
                    PauseMessageConsumptionThrottleChecker.State state = (PauseMessageConsumptionThrottleChecker.State) Messenger.getInstance()
                            .sendWithResponse(
                                    messageConsumptionThrottlerChecker,
                                    nodeToSend);

                    if (logger.isDebugEnabled()) {
                        logger.debug("Pause Message consumption state on node: " + nodeToSend + " set to: " + state);
                    }

                    if (state == PauseMessageConsumptionThrottleChecker.State.NotInitialized) {
                        continue;
                    }
                    else {
                        return state;
                    }
                }
                catch (NotAMemberException | InterruptedException e) {
                    // A node that cannot be reached is skipped, like an uninitialized one.
                    logger.warn("Could not check if message processing throttler is started on node: " + nodeToSend, e);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        // Reached when there are no nodes, or when every node failed or was uninitialized; start
        // then falls back to the tuning parameter.
        return PauseMessageConsumptionThrottleChecker.State.NotInitialized;
    }
}
