package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;

import org.apache.log4j.Logger;

/**
 * Clustered service which runs the <code>SecureRelaySentinelHeartbeatNotifierThread</code>
 */
public class SecureRelaySentinelHeartbeatClusterService extends ClusterSingleton implements ISingleton {

    private static final Logger logger = Logger.getLogger(SecureRelaySentinelHeartbeatClusterService.class);

    /**
     * Our Cluster Singleton can only run on nodes that allow for maintenance like the B2Bi node.
     *
     * @return the supported nodes
     */
    public static String[] getSupportedNodeTypes() {
        // Matches the node types the notifier thread queries when the local node cannot report a
        // start time.
        return NodeType.MAINTENANCE_NODE_TYPES;
    }

    /**
     * Register SecureRelaySentinelHeartbeatClusterService for the <code>SingletonStarter</code> context.
     */
    public static void startup() {
        logger.info("Registering SecureRelaySentinelHeartbeatClusterService");
        // Registration passes the class; startup() and shutdown() must name the same class.
        SingletonStarter.getInstance().register(SecureRelaySentinelHeartbeatClusterService.class);
    }

    /**
     * De-register SecureRelaySentinelHeartbeatClusterService for the <code>SingletonStarter</code> context.
     */
    public static void shutdown() {
        logger.info("De-registering SecureRelaySentinelHeartbeatClusterService");
        SingletonStarter.getInstance().deregister(SecureRelaySentinelHeartbeatClusterService.class);
    }

    /**
     * We just need to start up the <code>SecureRelaySentinelHeartbeatNotifierThread</code>
     */
    @Override
    public void start() {
        logger.info("Starting Secure Relay Sentinel HeartBeat monitoring thread");
        // No builder is passed here; the thread builds one per node for each heartbeat, since each
        // needs that node's start time.
        new SecureRelaySentinelHeartbeatNotifierThread().start();
    }
}
