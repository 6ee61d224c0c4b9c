/*
 * Runs until the thread is interrupted, re-reading SentinelConfig on each pass. When power and
 * heartbeat sending are both on, it walks every DMZ node definition and looks up the node's start
 * time, first locally and then by asking the other connected maintenance nodes. It sends one
 * heartbeat event for each node whose start time was found; a start time of -1 means unknown, and
 * that node is skipped for this pass. Between passes it sleeps for the configured heartbeat delay
 * while sending, or for a fixed 30 seconds otherwise, so a change to the config is noticed within
 * that time.
 */
package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.cluster.GetDmzNodeStartTime;
import com.dalrolia.dmznode.xsr.XsrAgent;
import com.elronor.monitoring.sentinel.heartbeat.SecureRelayHeartbeatInfoSettingsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This thread periodically collects the heartbeat parameters of every running Secure Relay node and
 * sends them to Sentinel through a <code>SentinelConnector</code>. The start time of a node is taken
 * from the local node if possible, otherwise it is asked from the other connected maintenance nodes.
 */
class SecureRelaySentinelHeartbeatNotifierThread extends EventedThread {

    /**
     * Number of seconds to wait before checking the config again while heartbeats are switched
     * off.
     */
    protected static final int DEFAULT_HEARTBEAT_CONFIGURATION_CHECK_INTERNAL_SECONDS = 30;

    private static final Logger logger = Logger.getLogger(SecureRelaySentinelHeartbeatNotifierThread.class);

    protected void primRun() {
        // sleepFor restores the interrupt flag when a sleep is interrupted, so this check ends the
        // loop after that pass.
        while (!Thread.currentThread().isInterrupted()) {
            SentinelConfig sentinelConfig = SentinelConfig.getInstance();
            boolean sendHeartbeats = sentinelConfig.getPowerOn() && sentinelConfig.getSendHeartbeat();
            if (sendHeartbeats) {
                try {
                    List<DmzNodeDef> dmzNodeDefs = DmzNodeDefManager.getDmzNodeDefs();
                    for (DmzNodeDef dmzNodeDef : dmzNodeDefs) {
                        long startTime = getStartTimeFromLocalNode(dmzNodeDef);
                        // A value of -1 means the local node reports the relay as not running or
                        // the lookup failed, so the remote maintenance nodes are asked instead.
                        if (startTime == -1) {
                            Set<NodeId> maintenanceNodes = ClusterInfo.getInstance().getConnectedNodes(NodeType.MAINTENANCE_NODE_TYPES);
                            for (NodeId maintenanceNode : maintenanceNodes) {
                                // The local node is skipped because its answer was already tried
                                // above.
                                if (maintenanceNode.getName().equals(ClusterInfo.getInstance().getLocalNodeId().getName())) {
                                    continue;
                                }
                                startTime = getStartTimeFromRemoteNode(maintenanceNode, dmzNodeDef);
                                // The first remote node that gives a start time wins, and the rest
                                // are not asked.
                                if (startTime != -1) {
                                    break;
                                }
                            }
                        }
                        if (startTime != -1) {
                            sendHeartbeat(DmzNodeDefManager.getDmzNodeDefAsDmzNode(dmzNodeDef), startTime, sentinelConfig);
                        }
                    }
                } catch (DmzException e) {
                    logger.error("Could not get the DMZ node definitions", e);
                }
            }
            // The heartbeat delay is passed straight to a seconds-based sleep, so it must be given
            // in seconds.
            sleepFor(sendHeartbeats ? sentinelConfig.getHeartbeatDelay() : DEFAULT_HEARTBEAT_CONFIGURATION_CHECK_INTERNAL_SECONDS);
        }
    }

    private void sendHeartbeat(DmzNode dmzNode, long startTime, SentinelConfig sentinelConfig) {
        SentinelConnector connector = getSentinelConnector(sentinelConfig);
        // When the manager returns no connector, this node's heartbeat is dropped for this pass
        // without logging.
        if (connector != null) {
            SecureRelayHeartbeatInfoSettingsBuilder builder = new SecureRelayHeartbeatInfoSettingsBuilder(dmzNode, startTime);
            HashMap<String, String> map = builder.build(sentinelConfig);
            connector.sendEvent(HeartbeatTrackedObject.TRACKED_OBJECT_NAME,
                    HeartbeatTrackedObject.TRACKED_OBJECT_VERS,
                    map);
        }
    }

    private SentinelConnector getSentinelConnector(SentinelConfig sentinelConfig) {
        String host = sentinelConfig.getPrimaryHost();
        int port = sentinelConfig.getPrimaryPort();
        String backupHost = sentinelConfig.getSecondaryHost();
        int backupPort = sentinelConfig.getSecondaryPort();
        // The primary and secondary addresses are handed over together, and
        // SentinelConnectorManager decides which of them to use.
        return SentinelConnectorManager.getSentinelConnector(host, port, backupHost, backupPort);
    }

    private void sleepFor(long seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private long getStartTimeFromLocalNode(DmzNodeDef dmzNodeDef) {
        try {
            // A definition that is not running gives -1 here; the caller then still asks the
            // remote nodes, which may report it as running.
            if (!DmzNodeDefManager.getStatusForDisplay(dmzNodeDef).isRunning()) {
                return -1;
            }
            return XsrAgent.getInstance().getStartTime(
                    DmzNodeDefManager.getDmzNodeDefAsDmzNode(dmzNodeDef));
        } catch (DmzException e) {
            logger.error("Could not get the DMZ node start time", e);
            return -1L;
        }
    }

    private long getStartTimeFromRemoteNode(NodeId nodeToSend, DmzNodeDef dmzNodeDef) {
        GetDmzNodeStartTime dmzNodesMessage = new GetDmzNodeStartTime(dmzNodeDef);
        // A null target gives -1, which is the same as no answer.
        if (nodeToSend == null) {
            return -1L;
        }
        try {
            // The unboxing happens inside the try, so a null reply, a reply of another type or a
            // messaging failure all end as -1.
            return (Long) Messenger.getInstance().sendWithResponse(dmzNodesMessage, nodeToSend);
        } catch (Exception e) {
            return -1;
        }
    }
}
