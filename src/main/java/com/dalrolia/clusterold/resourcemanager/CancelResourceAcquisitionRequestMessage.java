package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.messaging.Message;

/**
 * Message used to cancel a resource acquisition request. This message is currently sent from the initiating node
 * to the coordinating node but should, ideally, also be sent from the coordinating node to the node that held
 * or was trying to acquire the resource when that former node is down.
 */
final class CancelResourceAcquisitionRequestMessage extends Message {
    private final String resourceId;
    private final int requestId;
    
    /**
     * Instantiate this message.
     * 
     * @param resourceId  Identifier of the resource that was requested
     * @param requestId   Request identifier
     */
    CancelResourceAcquisitionRequestMessage(String resourceId, int requestId) {
        this.resourceId = resourceId;
        this.requestId = requestId;
    }
    
    /**
     * Runs on the receiving node. The coordinator finds the queued request by source node and
     * requestId within the pool for resourceId.
     */
    public void execute() {
        ResourceManagerCoordinator.getInstance().cancelAcquisitionRequest(this);
    }
    
    String getResourceId() {
        return resourceId;
    }
    
    int getRequestId() {
        return requestId;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("CancelResourceAcquisitionRequestMessage[");
        buf.append("requestId=").append(requestId);
        buf.append(", resourceId=").append(resourceId);
        buf.append(", sourceId=").append(getSource().toString());
        buf.append(']');
        return buf.toString();
    }
    
    /**
     * Compact form for coordinator debug logs. Node name plus start time identify a node, so a
     * restarted node logs under a new identity.
     */
    String toShortString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[nodeId=").append(getSource().getName());
        buf.append('-').append(getSource().getStartTime());
        buf.append(", reqId=").append(requestId).append(']');
        return buf.toString();
    }

}
