package com.elronor.tradingengine.transport.subsystem;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.haboob.util.NetUtil;

import org.apache.log4j.Logger;

/**
 * SubsystemHelper is a helper class with a collection of static methods to help keep track of 
 * running subsystem information across a cluster.
 * 
 */
public class SubsystemHelper
{
    private final static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.SubsystemHelper");
    
    /**
     * Tell the other nodes of the cluster whether this subsystem is running on this node.
     * @param subsystemId the id of the subsystem
     * @param isRunning whether the subsystem is running
     */
    public static void updateSubsystemInfoOnCluster(String subsystemId, boolean isRunning) {
        
        // tell all other nodes on cluster that this node is responsible for monitoring this subsystem
        try {
            // The host sent is this node's network name, which receiving nodes record as where the
            // subsystem runs. A broadcast failure is only logged, so callers cannot tell whether
            // other nodes got the update.
            Messenger.getInstance().broadcast(new UpdateSubsystemStatusMessage(subsystemId, getCurrentHostname(), isRunning),
                new String[] { "TE" });
        } catch (BroadcastException e) {
            logger.error("Unable to update the subsystem status across the cluster for subsystem: " + subsystemId, e);
        }
    }

    public static String getCurrentHostname() {
        return NetUtil.getInstance().getNetworkName();
    }
}
