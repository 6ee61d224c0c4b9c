/*
 * Cluster-bus message that registers the carried DMZ node with the current DMZ agent, optionally
 * rebuilding the agent factory first. Registration happens only when the agent is XSR based; any
 * other agent gets an informational log and no registration. After a reset, an XSR agent also
 * sends its active forwarding rules.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;

import org.apache.log4j.Logger;

public class RegisterDmzNodeMessage extends Message {

    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.cluster.RegisterDmzNodeMessage");

    private DmzNode dmzNode;

    /**
     * When true, execute resets the factory before any agent lookup and afterwards pushes the
     * active forwarding rules.
     */
    private boolean resetDmzAgentFactory;

    public RegisterDmzNodeMessage(DmzNode dmzNode, boolean resetDmzAgentFactory) {
        this.dmzNode = dmzNode;
        this.resetDmzAgentFactory = resetDmzAgentFactory;
    }

    @Override
    public void execute() {

        if (logger.isDebugEnabled()) logger.debug("Executing clusterbus message to register " + dmzNode);

        if (resetDmzAgentFactory) {
            DmzAgentFactory.resetInstance();
        }

        try {
            if (DmzAgentFactory.getInstance().getAgent().isXsr()) {
                DmzAgentFactory.getInstance().getAgent().registerDmzNode(dmzNode);
            } else {
                logger.info("Not registering SSH based DMZ node. We are no longer supporting SSH based DMZ node from Interchange version 5.6 onwards. " +
                			"We now have Secure Relay based DMZ node that has more robust features. Please check the UI and admin guide for more information.");
            }
            // This shares the try block with registration, so a DmzException from registerDmzNode
            // skips sending the rules, and both failures end in the same error log.
            if (resetDmzAgentFactory && DmzAgentFactory.getInstance().getAgent().isXsr()) {
                DmzAgentFactory.getInstance().getAgent().sendActiveForwardingRules();
            }
        } catch (DmzException e) {
            logger.error("Unable to register " + dmzNode, e);
        }

    }

}
