/*
 * Cluster-bus message that, on execute, tells the SSH agent the key for the carried DMZ node has
 * been verified. Nothing is caught here, so any unchecked exception from keyVerified leaves
 * execute.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.dmznode.DmzNode;
import com.dalrolia.dmznode.ssh.SshAgent;

import org.apache.log4j.Logger;

public class KeyVerifiedMessage extends Message {

    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.cluster.KeyVerifiedMessage");

    private DmzNode dmzNode;

    public KeyVerifiedMessage(DmzNode dmzNode) {
        this.dmzNode = dmzNode;
    }

    @Override
    public void execute() {

        if (logger.isDebugEnabled()) logger.debug("Executing clusterbus message: key verified for " + dmzNode);

        SshAgent.getInstance().keyVerified(dmzNode);
    }

}
