package com.dalrolia.b2bi.cluster.monitor.balancer;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementFactory;
import com.dalrolia.b2bi.cluster.monitor.components.MonitoredElement;
import com.dalrolia.b2bi.cluster.monitor.messages.MonitoredElementUpdateMessage;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.haboob.util.IElementsDistributor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Responsible to control monitor operations within the cluster.
 * The role is to look for integrator instances available to be monitored and send to them their list of transports to be monitored.
 */
public class ClusterMonitorController<T extends MonitoredElement, M extends MonitoredElementUpdateMessage<T>> {

    private static final Logger logger = Logger.getLogger(ClusterMonitorController.class);

    /** Key: monitored element -- Value: nodes monitoring the key */
    private HashMap<T, Set<NodeId>> distributedNodes = new HashMap<T, Set<NodeId>>();
    private IMonitoredElementFactory<T, M> elementsFactory;

    public ClusterMonitorController(IMonitoredElementFactory<T, M> elementsFactory) {
        this.elementsFactory = elementsFactory;
    }

    public void onInstanceAdded(T monitoredElement, IElementsDistributor<T> distributor) {
        updatedMonitoredInstanceStatus(monitoredElement, MonitoredElementsLoadBalancer.ACTION_TYPE.ADD, distributor);
    }

    public void onInstanceRemove(T monitoredElement, IElementsDistributor<T> distributor) {
        updatedMonitoredInstanceStatus(monitoredElement, MonitoredElementsLoadBalancer.ACTION_TYPE.REMOVE, distributor);
    }

    private void updatedMonitoredInstanceStatus(T monitoredInstanceSettings, MonitoredElementsLoadBalancer.ACTION_TYPE actionType, IElementsDistributor<T> distributor) {
        if (logger.isDebugEnabled()) {
            logger.debug("Update " + actionType + " received for monitored element: " + monitoredInstanceSettings);
            logger.debug("Current controller settings: " + distributedNodes);
        }

        switch (actionType) {
        case ADD:
            // Computed before the new element becomes a key. Afterwards, nodes on its host would
            // count as having a local connection and be skipped, so they would never receive it.
            Set<NodeId> runningNodesWithNoLocalOperationalSettings = getNodesWithNoLocalMonitoringConnection();

            // Must come before the broadcasts, which add each reached node to this set. An
            // existing set for an equal key is replaced by an empty one.
            distributedNodes.put(monitoredInstanceSettings, new HashSet<NodeId>());
            for (NodeId nodeId : runningNodesWithNoLocalOperationalSettings) {
                // A node is tracked under at most one element, so its old assignment is dropped
                // before the new one is sent. Nodes on other hosts are re-elected through the
                // distributor, not only newly started ones.
                removeAllocatedNode(nodeId);
                if (monitoredInstanceSettings.getMonitoringNode().getHostName().equals(nodeId.getHostName())) {
                    broadcastUpdate(monitoredInstanceSettings, nodeId);
                } else {
                    broadcastUpdate(elect(distributor), nodeId);
                }
            }

            break;

        case REMOVE:
            // The distributor no longer holds this element, because update removes it first, so
            // elect picks a different one. With an empty distributor, null is sent and the node
            // stays untracked.
            Set<NodeId> linkedNodes = distributedNodes.get(monitoredInstanceSettings);
            if (linkedNodes != null) {
                Iterator<NodeId> linkedTEsIterator = linkedNodes.iterator();
                while (linkedTEsIterator.hasNext()) {
                    NodeId monitoredNode = linkedTEsIterator.next();
                    T newTransportSettings = elect(distributor);
                    broadcastUpdate(newTransportSettings, monitoredNode);
                    // Removing through the iterator keeps the loop valid. The node is now tracked
                    // under the newly elected element instead.
                    linkedTEsIterator.remove();
                }
            }

            distributedNodes.remove(monitoredInstanceSettings);
            break;

        default:
            logger.warn("Unsupported update");
            break;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Update " + actionType + " done for element: " + monitoredInstanceSettings);
            logger.debug("Current controller settings: " + distributedNodes);
        }
    }

    /**
     * Remove the {@link NodeId} from the sets of nodes tracked for every monitored element.
     * 
     * @param nodeId
     */
    private void removeAllocatedNode(NodeId nodeId) {
        for (Map.Entry<T, Set<NodeId>> entry : distributedNodes.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(nodeId)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Remove node: " + nodeId + " from monitoring element: " + entry.getKey());
                }
                entry.getValue().remove(nodeId);
            }
        }
    }

    /**
     * Null when no element is electable. broadcastUpdate then still sends it but records nothing.
     */
    private T elect(IElementsDistributor<T> distributor) {
        return distributor.isEmpty() ? null : distributor.getNext();
    }

    /**
     * Looks for the running nodes which have no monitored element on their own host.
     * 
     * @return The list of running {@link NodeId} with no local monitoring connection.
     */
    private Set<NodeId> getNodesWithNoLocalMonitoringConnection() {
        Set<NodeId> loadBalancedNodes = new HashSet<NodeId>();

        // Only started nodes of the update node types are considered.
        Set<NodeId> runningNodesOnIntegratorHost = ClusterInfo.getInstance().getNodes(false, null, new State[] { State.Started }, getUpdateNodeTypes());

        for (NodeId node : runningNodesOnIntegratorHost) {
            // A node counts as local when any tracked element's monitoring node has the same host
            // name.
            if (getPreferredMonitoringNodeSettings(node) == null) {
                loadBalancedNodes.add(node);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Nodes with no local connection: " + loadBalancedNodes);
        }

        return loadBalancedNodes;
    }

    /**
     * Sends the update message to the destination node. If the node has been able to apply the new configuration
     * it should return true, otherwise false.
     * 
     * @param transportSettings
     * @param destination
     */
    @SuppressWarnings("boxing")
    private void broadcastUpdate(T transportSettings, NodeId destination) {
        try {
            logger.info("Sending to: " + destination + " - Connection details: " + transportSettings);

            // The reply value is only logged. The node is tracked whether it answers true or
            // false.
            boolean nodeUpdated = (Boolean) Messenger.getInstance().sendWithResponse(elementsFactory.newUpdateMessage(transportSettings), destination);

            logger.info("Sent to: " + destination + " - Connection details: " + transportSettings + " Updated: " + nodeUpdated);

            // transportSettings must already be a key of distributedNodes, otherwise get returns
            // null and add throws. A send that throws skips tracking, so the node stays unassigned
            // until a later update.
            if (destination != null && transportSettings != null) {
                distributedNodes.get(transportSettings).add(destination);
            }
        } catch (NotAMemberException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // ignore, probably the node is down...
            // cluster members vision should be changed accordingly
            logger.warn("MonitoredElement details not sent. Node might be down.");
        }
    }

    /**
     * Remove the node from the controller settings.
     * 
     * @param nodeId
     *            The monitoring node to remove from the monitoring settings.
     */
    private void removeTrackedNode(NodeId nodeId) {
        for (Map.Entry<T, Set<NodeId>> monitoredSettings : distributedNodes.entrySet()) {
            // Unlike removeAllocatedNode, this assumes no value set is null.
            if (monitoredSettings.getValue().remove(nodeId)) {
                logger.info("Removed balanced node " + nodeId + " from monitoring settings: " + monitoredSettings.getKey());
            }
        }
    }

    /**
     * Looks for the {@link MonitoredElement} which is suggested to be monitored by the given {@link NodeId}.
     * 
     * @param nodeId
     *            The node identifier which could potentially be able to monitor the integrator host, should be called with an integrator identifier.
     * @return The monitoring settings which should/could be monitored by the given {@link NodeId} or null if none.
     */
    private T getPreferredMonitoringNodeSettings(NodeId nodeId) {
        // Iteration follows HashMap order, so with several elements on one host, which one is
        // returned is unspecified.
        for (T monitoredNode : distributedNodes.keySet()) {
            if (monitoredNode.getMonitoringNode().getHostName().equals(nodeId.getHostName())) {
                return monitoredNode;
            }
        }
        return null;
    }

    /**
     * Receives the notification of cluster membership changes and try to balance monitoring in case of node shutdown.
     * 
     * @param node
     * @param newState
     */
    public void clusterMembershipChange(NodeId node, State newState, IElementsDistributor<T> distributor) {
        // Nodes of other types are ignored for both stop and start.
        if (!shouldDistributeToNode(node.getType())) {
            return;
        }

        if (newState == State.Stopped) {
            // A stopped node is only untracked; no element is reassigned here.
            removeTrackedNode(node);
        } else if (newState == State.Started) {
            // may be slightly more accurate/heavy to ask every node to compute its own
            // MonitorInstanceSettings based on the current "distributedNodes" balancing
            // assignment
            // but it should be lighter in broadcasting and losing from algorithm synchronization
            T transportSettings = getPreferredMonitoringNodeSettings(node);

            if (transportSettings == null) {
                // Controller should distribute to the integrator instance
                transportSettings = elect(distributor);
            }

            // May send null when no element is on the node's host and none is electable.
            broadcastUpdate(transportSettings, node);
        }
    }

    public HashMap<T, Set<NodeId>> getDistributedSettings() {
        // Returns the live map, not a copy, so changes made by callers alter the tracking.
        return distributedNodes;
    }

    public String[] getUpdateNodeTypes() {
        return elementsFactory.getUpdateNodeTypes();
    }

    private boolean shouldDistributeToNode(String nodeType) {
        for (String supportedNode : getUpdateNodeTypes()) {
            // Exact, case-sensitive match against the factory's node types.
            if (nodeType.equals(supportedNode)) {
                return true;
            }
        }

        return false;
    }
}
