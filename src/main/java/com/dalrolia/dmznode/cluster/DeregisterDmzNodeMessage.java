/*
 * Cluster-bus message that, when executed on a receiving node, asks the current DMZ agent to
 * deregister the carried DMZ node. A DmzException is logged rather than rethrown, so execute never
 * fails on it.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;

import org.apache.log4j.Logger;

public class DeregisterDmzNodeMessage extends Message {

    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.cluster.DeregisterDmzNodeMessage");

    /**
     * Node to deregister, set once in the constructor and read only by execute.
     */
    private DmzNode dmzNode;

    public DeregisterDmzNodeMessage(DmzNode dmzNode) {
        this.dmzNode = dmzNode;
    }

    @Override
    public void execute() {

        if (logger.isDebugEnabled()) logger.debug("Executing clusterbus message to deregister " + dmzNode);

        try {
            DmzAgentFactory.getInstance().getAgent().deregisterDmzNode(dmzNode);
        } catch (DmzException e) {
            logger.error("Unable to deregister " + dmzNode, e);
        }
        
    }

}
