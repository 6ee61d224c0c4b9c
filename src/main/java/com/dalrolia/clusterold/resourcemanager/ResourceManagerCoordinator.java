package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Singleton placed on the cluster singleton (CN node) that takes care of keeping track of allocated resources.
 * 
 */
class ResourceManagerCoordinator implements MembershipListener {
    private static final Logger logger = Logger.getLogger(ResourceManagerCoordinator.class);
    
    /** Singleton instance */
    private static ResourceManagerCoordinator instance;

    /**
     * Keyed by resource id. Entries are never removed, so each coordinator keeps its counts for
     * the life of this instance.
     */
    private final Map<String, ResourcePoolCoordinator> poolCoordinators = new ConcurrentHashMap<String, ResourcePoolCoordinator>();
    private final Object poolCoordinatorsLock = new Object();
    
    /**
     * Get the singleton instance.
     * 
     * @return  The instance
     */
    static synchronized ResourceManagerCoordinator getInstance() {
        if(instance == null) {
            // Only warns; the instance is still created. A node that is not the oldest then keeps
            // its own separate allocation state.
            if(!ClusterInfo.getInstance().isOldest(new String[]{"CN", "TE", "TX"})) { // very very strange, we might be in trouble
                logger.warn("Created a ResourceManagerCoordinator instance on another node than the one hosting the cluster singletons");
            }
            instance = new ResourceManagerCoordinator();
            ClusterInfo.getInstance().registerListener(instance);
            // Runs under the class lock, so concurrent getInstance callers wait until every node
            // has answered or failed.
            instance.rebuildState();
        }
        return instance;
    }
    
    /**
     * Reset the singleton instance.
     */
    static synchronized void resetInstance() {
        // The next getInstance builds a fresh instance and queries all nodes again.
        instance = null;
    }
    
    /**
     * Receive a request from a client to acquire a resource.
     * 
     * @param message
     */
    void acquireResource(ResourceAcquisitionRequestMessage message) {
        // it might be the first time we see this resource for the local JVM, create the pool parameters now
        ResourcePoolCoordinator poolCoordinator = getOrCreatePoolCoordinator(message.getResourceId());
        // delegate to the pool coordinator
        poolCoordinator.acquireResource(message);
    }
    
    /**
     * Receive a request from a client to release a resource.
     * 
     * @param message
     */
    void returnResource(ReturnResourceMessage message) {
        ResourcePoolCoordinator coordinator = this.poolCoordinators.get(message.getResourceId());
        if(coordinator != null)  // if it's not the case, the return is ignored
            coordinator.returnResource(message.getSource());
    }

    /**
     * Receive a request from a client to cancel a resource allocation request.
     * 
     * @param message
     */
    void cancelAcquisitionRequest(CancelResourceAcquisitionRequestMessage message) {
        // if no pool coordinator exists yet for this resource, there is nothing to cancel and the request is ignored
        ResourcePoolCoordinator coordinator = this.poolCoordinators.get(message.getResourceId());
        if(coordinator != null)
            coordinator.cancelRequest(message);
    }
    
    /**
     * Build the internal state of this instance according to the resources kept for each node in the cluster.
     */
    void rebuildState() {
        // Reported counts are added, not set. For example, node A reporting 2 for "x" gives
        // allocated {A=2} and allocatedCount 2.
        logger.debug("Rebuilding state");
        // Send a message to all nodes and get the state as a given point in time. Since we update our internal state by using delta,
        // and we start our instance after registering the membership listener, we cannot miss any events.
        for(NodeId nodeId : ClusterInfo.getInstance().getConnectedNodes(new String[]{"CN", "TE", "TX"})) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Integer> nodeState = (Map<String, Integer>)ResourceManagerHelper.sendMessage(new StateQueryMessage(), nodeId, true);
                if (nodeState == null)  // no state was retrieved from this node
                    continue;
                for(Map.Entry<String, Integer> entry : nodeState.entrySet()) {
                    // A coordinator created here has pool size 0 until its first acquisition
                    // request supplies one.
                    getOrCreatePoolCoordinator(entry.getKey()).addToAllocated(nodeId, entry.getValue());
                    if(logger.isDebugEnabled()) {
                        logger.debug("Received state [node=" + nodeId.getName() + '-' + nodeId.getStartTime() + ", resource=" + entry.getKey() + ", count=" + entry.getValue() + ']');
                    }
                }
            } catch (Exception ex) {
                logger.error("Unable to rebuild state from node " + nodeId.getName() + '-' + nodeId.getStartTime(), ex);
            }
        }
    }

    /**
     * Get the {@link ResourcePoolCoordinator} for the given resource identifier. The returned reference can be null.
     * 
     * @param resourceId  The id of the resource whose pool must be returned.
     * 
     * @return  A reference to the pool coordinator. Can be null.
     */
    ResourcePoolCoordinator getPoolCoordinator(String resourceId) {
        return this.poolCoordinators.get(resourceId);
    }
        
    /**
     * Get a {@link ResourcePoolCoordinator} based on the given identifier. Create the coordinator if it does not exist yet. This call is synchronized.
     * 
     * @param resourceId  The resource id
     * @return  The {@link ResourcePoolCoordinator} instance
     */
    private ResourcePoolCoordinator getOrCreatePoolCoordinator(String resourceId) {
        ResourcePoolCoordinator coordinator;
        synchronized(poolCoordinatorsLock) {
            coordinator = this.poolCoordinators.get(resourceId);
            if(coordinator == null) {
                coordinator = new ResourcePoolCoordinator(resourceId);
                poolCoordinators.put(resourceId, coordinator);
            }
        }
        return coordinator;
    }
    
    /*
     * MembershipListener implementation
     */

    /* (non-Javadoc)
     * @see com.dalrolia.cluster.management.MembershipListener#membershipChange(com.dalrolia.cluster.management.NodeId, com.dalrolia.cluster.management.State, com.dalrolia.cluster.management.State)
     */
    public void membershipChange(NodeId node, State previousState, State newState) {
        // Cancel all pending allocation requests (and allocated resources) for the node that died.
        if(newState == State.Stopped) {
            // Nodes moving to any state other than Stopped keep their queued requests and
            // allocations.
            for(ResourcePoolCoordinator coordinator : poolCoordinators.values()) {
                coordinator.cancelAllForNode(node);
            }
        }
    }

}
