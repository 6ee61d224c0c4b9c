package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.ISingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.monitoring.sentinel.heartbeat.B2BiHeartbeatInfoSettingsBuilder;

import org.apache.log4j.Logger;

/**
 * Clustered service which runs the <code>SentinelHeartbeatNotifierThread</code>
 */
public class B2BiSentinelHeartbeatClusterService extends ClusterSingleton implements ISingleton {

    private static final Logger logger = Logger.getLogger(B2BiSentinelHeartbeatClusterService.class);

    /**
     * Our Cluster Singleton can only run on nodes that allow for maintenance like the B2Bi node.
     *
     * @return the supported nodes
     */
    public static String[] getSupportedNodeTypes() {
        // Same node types the Secure Relay notifier thread asks for start times, so this singleton
        // only lands where those queries can be answered.
        return NodeType.MAINTENANCE_NODE_TYPES;
    }

    /**
     * Register B2BiSentinelHeartbeatClusterService for the <code>SingletonStarter</code> context.
     */
    public static void startup() {
        logger.info("Registering B2BiSentinelHeartbeatClusterService");
        // Registration passes the class, not an instance; the singleton framework decides when
        // start() runs.
        SingletonStarter.getInstance().register(B2BiSentinelHeartbeatClusterService.class);
    }

    /**
     * De-register B2BiSentinelHeartbeatClusterService for the <code>SingletonStarter</code> context.
     */
    public static void shutdown() {
        logger.info("De-registering B2BiSentinelHeartbeatClusterService");
        SingletonStarter.getInstance().deregister(B2BiSentinelHeartbeatClusterService.class);
    }

    /**
     * We just need to start up the <code>SentinelHeartbeatNotifierThread</code>
     */
    @Override
    public void start() {
        logger.info("Starting Sentinel HeartBeat monitoring thread");
        // Each call starts a new notifier thread and hands it the B2Bi settings builder that
        // supplies the heartbeat fields.
        new SentinelHeartbeatNotifierThread(new B2BiHeartbeatInfoSettingsBuilder()).start();
    }
}
