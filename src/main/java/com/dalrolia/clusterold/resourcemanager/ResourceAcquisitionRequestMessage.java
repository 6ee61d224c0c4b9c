package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.messaging.Message;

/**
 * Message used to reserve a resource across the cluster. Sent from any node to the coordinating node.
 */
final class ResourceAcquisitionRequestMessage extends Message {
    private final String resourceId;
    /**
     * Sent with every request because the coordinator replaces its pool size with the value from
     * the latest request.
     */
    private final int poolSize;
    private final int requestId;
    /**
     * Blocking requests wait in the coordinator queue until a resource frees. Non-blocking ones
     * get an immediate TRUE or FALSE reply.
     */
    private final boolean blocking;
    
    /**
     * Instantiate this message.
     * 
     * @param resourceId  Identifier of the resource that must be reserved
     * @param poolSize    Total number of resources of the given ID in the pool
     * @param requestId   Request identifier
     * @param blocking    Whether this request is blocking
     */
    ResourceAcquisitionRequestMessage(String resourceId, int poolSize, int requestId, boolean blocking) {
        this.resourceId = resourceId;
        this.poolSize = poolSize;
        this.requestId = requestId;
        this.blocking = blocking;
    }

    /**
     * Runs on the receiving node. The first message creates the coordinator there, which first
     * queries every node for its state.
     */
    public void execute() {
        ResourceManagerCoordinator.getInstance().acquireResource(this);
    }

    String getResourceId() {
        return resourceId;
    }
    
    int getPoolSize() {
        return poolSize;
    }

    int getRequestId() {
        return requestId;
    }

    public boolean isBlocking() {
        return blocking;
    }


    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ReserveResourceMessage[");
        buf.append(", requestId=").append(requestId);
        buf.append(", resourceId=").append(resourceId);
        buf.append(", sourceId=").append(getSource().toString());
        buf.append(", poolSize=").append(poolSize);
        buf.append(", blocking=").append(blocking);
        buf.append(']');
        return buf.toString();
    }
    
    /**
     * Same short form as the cancel message, so log lines for one request can be matched by node
     * and reqId.
     */
    public String toShortString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[nodeId=").append(getSource().getName());
        buf.append('-').append(getSource().getStartTime());
        buf.append(", reqId=").append(requestId).append(']');
        return buf.toString();
    }
}
