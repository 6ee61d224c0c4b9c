/*
 * Turns cluster membership changes into administration events. Each instance registers itself with
 * ClusterInfo as a listener when it is constructed, and startup() creates one such instance. On a
 * change to Started or Stopped it publishes the matching node startup-completed or
 * shutdown-completed event with the node's name. It ignores every other state.
 */
package com.elronor.clustercontroller.controlnode;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import org.apache.log4j.Logger;

public class NodeStatusChangedEventPublisher implements MembershipListener {

    private static final Logger logger = Logger.getLogger("com.elronor.clustercontroller.controlnode.NodeStatusChangedLogger");

    protected NodeStatusChangedEventPublisher() {
        ClusterInfo.getInstance().registerListener(this);
    }

    /**
     * Each call builds and registers another listener, since the constructor does the
     * registration.
     */
    public static synchronized void startup() {
        logger.info("Starting node events information logger");
        new NodeStatusChangedEventPublisher();
        logger.info("Started node events information logger");
    }

    @Override
    public void membershipChange(NodeId node, State previousState, State newState) {
        // Only these two target states publish; previousState is not consulted.
        if (newState == State.Started) {
            Event.publish(EventType.Administration_System_Node_StartupCompleted, node.getName());
        }
        else if (newState == State.Stopped) {
            Event.publish(EventType.Administration_System_Node_ShutdownCompleted, node.getName());
        }
    }
}
