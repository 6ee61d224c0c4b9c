package com.dalrolia.cluster.extentions;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * The Cluster Info Extension provides queries on the state of the cluster.
 * <p/>
 * Control Nodes are left out when the state of the cluster and the active service nodes are determined.
 */
public class ClusterInfoExtension {

    private static ClusterInfoExtension ourInstance = new ClusterInfoExtension();

    public static ClusterInfoExtension getInstance() {
        return ourInstance;
    }

    private ClusterInfoExtension() {
    }

    /**
     * Determines the state of the cluster, based on the node states reported by the cluster. A cluster
     * is Started if any non-control node is in the Started state. A cluster is stopped if no non-control node is
     * reported in the Started, Connected or Starting state.
     *
     * @return the current state of the cluster.
     */
    public State getClusterState() {
        final Map<String, State> nodeStates = ClusterInfo.getInstance().getNodeStates(null);

        // remove the Control Nodes from the list of Node states
        final Set<NodeId> controlNodes = ClusterInfo.getInstance().getConnectedNodes(new String[]{"CN"});
        nodeStates.keySet().removeAll(ClusterInfo.getInstance().getNames(controlNodes));

        // if any (non-control) node says the cluster is started, see it
        if (nodeStates.values().contains(State.Started)) {
            return State.Started;
        }

        // if any node says the cluster is connected, do it
        if (nodeStates.values().contains(State.Connected)) {
            return State.Connected;
        }

        // if any node says the cluster is starting, do it
        if (nodeStates.values().contains(State.Starting)) {
            return State.Starting;
        }

        // everybody says it's dead, do it.
        return State.Stopped;
    }

    /**
     * Gets the list of active engine node names connected to the cluster
     *
     * @return the collection of node names.
     */
    public Collection<String> getActiveServiceNodeNames() {
        final LinkedList<String> results = new LinkedList<String>();
        final Map<String, State> nodeStates = ClusterInfo.getInstance().getNodeStates(null);

        for (Map.Entry<String, State> nodeState : nodeStates.entrySet()) {

            String type = ClusterInfo.getInstance().getType(nodeState.getKey());

            if (nodeState.getValue() != State.Stopped && type != null && !type.equals("CN")) {
                results.add(nodeState.getKey());
            }
        }
        return results;
    }

    /**
     * Gets the list of active control node's host names connected to the cluster
     *
     * @return the collection of host names.
     */
    public Collection<String> getControlNodeHostNames() {
        final Set<NodeId> controlNodes = ClusterInfo.getInstance().getConnectedNodes(new String[]{"CN"});

        ArrayList<String> results = new ArrayList<String>(controlNodes.size());

        for (NodeId node : controlNodes) {
            results.add(node.getHostName());
        }
        return results;
    }


}
