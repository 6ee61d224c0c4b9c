package com.elronor.tradingengine.transport.system.production.clusterBusMessages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.system.production.ProductionQueue;

/**
 * Cluster message for checking if a message is queued for processing.
 *
 */
public class IsMessageQueued extends Message {

    long messageOID;
    String updatedNodeName;

    /**
     * Constructor.
     *
     * @param messageOID the message object id to check for.
     */
    public IsMessageQueued(long messageOID, String updatedNodeName) {
        this.messageOID = messageOID;
        this.updatedNodeName = updatedNodeName;
    }

    /**
     * Check if the message is queued and respond accordingly.
     *
     */
    @Override
    public void execute() {
      // A non-null node name means the check also updates the queued message's owner to that node;
      // null means a plain queued check.
      if (updatedNodeName != null) {
        respond(ProductionQueue.getInstance().isQueuedWithOwnerUpdate(messageOID, updatedNodeName));
      } else {
        respond(ProductionQueue.getInstance().isQueued(messageOID));
      }
      
    }
    
}
