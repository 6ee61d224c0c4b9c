package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.messaging.Message;

/**
 * Message used to return a resource back to the pool. Used to send a resource release message
 * from any node to the coordinating node.
 */
final class ReturnResourceMessage extends Message {
    /**
     * Carries no count and no request id. Each message releases exactly one resource, charged to
     * the message's source node.
     */
    private final String resourceId;

    /**
     * Instantiate this message.
     * 
     * @param resourceId  Identifier of the resource that is being returned.
     */
    ReturnResourceMessage(String resourceId) {
        this.resourceId = resourceId;
    }
    
    public void execute() {
        // Runs on the receiving node. It creates the coordinator there if needed, which first
        // queries every node for its state.
        ResourceManagerCoordinator.getInstance().returnResource(this);
    }
    
    String getResourceId() {
        return resourceId;
    }
    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ReturnResourceMessage[");
        buf.append("resourceId=").append(resourceId);
        buf.append(", sourceId=").append(getSource().toString());
        buf.append(']');
        return buf.toString();
    }

}
