package com.elronor.clustercontroller.controlnode.startup.synchronizer;

import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.util.TuningParameters;

import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Synchronizes the startup of cluster nodes in case that they happen simultaneously. This process
 * consists of sending and listening to multicast packets through the cluster. The nodes will
 * compare their node name and cluster id, with all the other hosts in the network. If a node is not
 * the greatest node name when compared with other nodes in the cluster with the same cluster id
 * (database id) it will exit.  It will start as usual when it's the only node broadcasting on all
 * the active cluster ids.
 */
public class StartupSynchronizer {
    private static final Logger logger = 
        Logger.getLogger("com.elronor.clustercontroller.controlnode.startup.synchronizer.StartupSynchronizer");

    // Default multicast address and port
    protected static final String DEFAULT_MULTICAST_ADDRESS = "232.92.56.63";
    /**
     * Parsed in the constructor. A non-numeric configured port fails while the static instance is
     * being created.
     */
    protected static final String DEFAULT_MULTICAST_PORT = "6789";

    // Timeouts and intervals in miliseconds
    public static final int SEND_INTERVAL = 500;
    /**
     * Five sends fit in one receive timeout, so a peer seems gone only after about five
     * consecutive packets are lost.
     */
    public static final int RECEIVE_TIMEOUT = 2500;

    private static StartupSynchronizer instance = new StartupSynchronizer();

    private MulticastSender sender;
    private String multicastAddress;
    private int multicastPort;

    /**
     * Gets an instance of the StartupSynchronizer.
     *
     * @return The instance of the StartupSynchronizer.
     */
    public static StartupSynchronizer getInstance() {
        return instance;
    }

    /**
     * This class is not meant for creating instances of it. Just capable of
     * starting and/or stopping the startup synchronization.
     */
    private StartupSynchronizer() {
        multicastAddress = TuningParameters.getInstance().getString("startupSynchronizer.multicastAddress", DEFAULT_MULTICAST_ADDRESS);
        multicastPort = Integer.parseInt(TuningParameters.getInstance().getString("startupSynchronizer.multicastPort", DEFAULT_MULTICAST_PORT));
    }

    /**
     * Start up the synchronizer. When this method returns, the caller can rest assured
     * that it's safe to proceed with startup.
     *
     * @param nodeName This node's name
     * @throws IOException If multicasting is failing
     */
    public void start(String nodeName) throws IOException {
        if (TuningParameters.getInstance().getBoolean("startupSynchronizer.disable", false)) {
            logger.info("Startup synchronization disabled");
            return;
        }
        try {
            String clusterId = getClusterId();
            logger.info("Waiting for startup synchronization of cluster with cluster id "
                + clusterId + "...");
            boolean canGo;

            logger.debug("Using " + multicastAddress + ":" + multicastPort);
            MulticastReceiver receiver = new MulticastReceiver(multicastAddress, multicastPort);
            // Waiting comes before broadcasting so our own packets cannot hold waitToGo open. A
            // losing node stops broadcasting and loops, waiting until the winner calls stop.
            do {
                // A new sender each round, since a thread cannot be restarted.
                sender = new MulticastSender(multicastAddress, multicastPort);
                receiver.waitToGo(clusterId);
                sender.beginBroadcast(nodeName, clusterId);
                canGo = receiver.canGo(nodeName, clusterId);
                if (!canGo) {
                    sender.endBroadcast();
                }
            } while (!canGo);

            logger.info("Startup synchronization achieved. Proceeding with startup...");
        } catch (SocketException e) {
            // On a socket error startup proceeds unsynchronized. Other IOExceptions reach the
            // caller.
            logger.warn("Startup synchronization aborted.", e);
        }
    }

    /**
     * Stops the Synchronizer by ending the multicast in progress.
     */
    public void stop() {
        // Null when synchronization was disabled or start never ran. Ending the winner's broadcast
        // lets waiting nodes time out and proceed.
        if (sender != null) {
            sender.endBroadcast();
        }
    }

    /**
     * Nodes on the same database, port and user share an id. For example, database "core", port
     * 5000 and user "app" give "core:5000:app". Receivers compare ids ignoring case.
     */
    private static String getClusterId() {
        DataStoreConfiguration dataStoreConfiguration = new DataStoreConfiguration();
        return dataStoreConfiguration.getDatabaseName() + ":"
            + dataStoreConfiguration.getPort() + ":" +
            dataStoreConfiguration.getAuthentication().getUserName();
    }
}
