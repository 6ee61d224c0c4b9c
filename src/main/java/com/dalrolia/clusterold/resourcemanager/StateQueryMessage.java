package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.messaging.Message;

/**
 * Message to send to a node to query its local state regarding allocated resources.
 *
 */
final class StateQueryMessage extends Message {

    public void execute() {
        // Runs on each queried node and replies with that node's held count per resource.
        ResourceManager.getInstance().handleStateQueryMessage(this);
    }
    
    @Override
    public String toString() {
        return "StateQueryMessage";
    }
}
