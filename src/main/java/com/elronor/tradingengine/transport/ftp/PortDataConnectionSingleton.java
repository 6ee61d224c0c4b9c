package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.MessengerImpl;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.util.TuningParameters;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * PortDataConnectionSingleton maintains a list of all ports which are being
 * used for active data connections in the cluster, both cluster-wide and per
 * host. Each time a port is requested for the next data connection, a port
 * is selected that is not already in use.
 */
public class PortDataConnectionSingleton extends ClusterSingleton implements IPortDataConnectionSingleton {
    private static final Logger logger = Logger.getLogger(PortDataConnectionSingleton.class.getName());
    /**
     * Cluster-wide set of ports in use. It is also the lock that guards both this set and the
     * per-host sets in hostOccupiedPorts.
     */
    private final HashSet<Integer> occupiedPorts = new HashSet<Integer>();
    /**
     * Ports in use, keyed by host name. Outside the DMZ path a port is held only per host, so
     * different hosts may use the same port at once.
     */
    private final HashMap<String, HashSet<Integer>> hostOccupiedPorts = new HashMap<String, HashSet<Integer>>();
    /**
     * Recently freed ports, least recently freed first. Each port appears once, and an entry drops
     * off five minutes after it was freed. Guarded by the instance monitor.
     */
    private ArrayList<ActivePortLastUsed> lastUsedActivePorts = new ArrayList<ActivePortLastUsed>();
    /**
     * Read once at class load. When false, freed ports are not recorded and candidate ports keep
     * their configured order.
     */
    private static final boolean AVOID_RECENTLY_USED_ACTIVE_PORTS = TuningParameters.getInstance().getBoolean(
            "ftp.avoidRecentlyUsedActivePorts", true);
    private boolean started = false;

    private PortDataConnectionSingleton() {
    }

    /**
     * This method returns an implementation of the
     * IPortDataConnectionSingleton
     * 
     * @return - An implementation of IPortDataConnectionSingleton
     */
    public static IPortDataConnectionSingleton getInstance() {
        return (IPortDataConnectionSingleton) getInstance(PortDataConnectionSingleton.class);
    }

    /**
     * This method returns the node types that are supported by this singleton.
     * 
     * @return - The supported node types.
     */
    public static String[] getSupportedNodeTypes() {
        return new String[] { "CN", "TE" };
    }

    /** start this service */
    public synchronized void start() {
        if (started) {
            return;
        }
        // Listen for membership changes so that a stopped TE node's ports are released, then seed
        // the tables from the TE nodes already running.
        ClusterInfo.getInstance().registerListener(getInstance());
        getUsedActivePorts();

        started = true;
    }

    /** stop this service */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        ClusterInfo.getInstance().deregisterListener(getInstance());
        started = false;
    }

    /**
     * This method will register the PortDataConnectionSingleton with the
     * SingletonStarter for automatic startup.
     */
    public static void startup() {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering PortDataConnectionSingleton for automatic startup");
        }
        SingletonStarter.getInstance().register(PortDataConnectionSingleton.class);
    }

    /**
     * This method will deregister this service from the SingletonStarter.
     */
    public static void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("Deregistering PortDataConnectionSingleton for automatic startup");
        }
        SingletonStarter.getInstance().deregister(PortDataConnectionSingleton.class);
    }

    /**
     * Get the ports used by all nodes in the active cluster.
     */
    private void getUsedActivePorts() {
        // Only started TE nodes are asked. A node that fails to answer is logged and skipped, so
        // its ports stay unrecorded.
        HashSet<NodeId> startedNodes = ClusterInfo.getInstance().getStartedNodes(
                new String[] { "TE" });
        GetUsedActivePortsMessage usedActivePortsMessage = new GetUsedActivePortsMessage();
        for (NodeId node : startedNodes) {
            try {
                HashSet<Integer> usedPorts = (HashSet<Integer>) MessengerImpl.getInstance().sendWithResponse(
                        usedActivePortsMessage, node);
                // The host entry is created even when the node reports no ports.
                if ((hostOccupiedPorts.get(node.getHostName())) == null) {
                    HashSet<Integer> hostPorts = new HashSet<Integer>();
                    hostOccupiedPorts.put(node.getHostName(), hostPorts);
                }
                Iterator<Integer> it = usedPorts.iterator();
                while (it.hasNext()) {
                    Integer port = (it.next());
                    occupiedPorts.add(port);
                    HashSet<Integer> hostPorts = (hostOccupiedPorts.get(node.getHostName()));
                    hostPorts.add(port);
                }
            } catch (Exception e) {
                logger.warn("Unable to get active ports used by node: " + node, e);
            }
        }
    }

    /**
     * Get the next port to use for an active data connection.
     * 
     * @param portList
     *            The list of valid data connection ports.
     * @param connectedViaDMZ
     *            Is the FTP client connected via a DMZ TE. If this is <code>true</code>
     *            the port is chosen from the cluster-wide list of used ports.
     * @param host
     *            The host whose used ports are checked when
     *            <code>connectedViaDMZ</code> is <code>false</code>.
     * @return Returns the next port to use. If no port is avaialable or
     *         <code>portList</code> contained no values the method returns
     *         -1.
     */
    public int getPort(int[] portList, boolean connectedViaDMZ, String host) {
        HashSet<Integer> ports;
        int port = -1;
        // A null or empty list yields -1 before any table is touched.
        if ((null == portList) || (0 == portList.length)) {
            return (-1);
        }
        if (AVOID_RECENTLY_USED_ACTIVE_PORTS) {
            portList = reorderCandidatePorts(portList);
        }
        synchronized (occupiedPorts) {
            // Make sure the host entry exists, so hostPorts below is never null.
            if ((hostOccupiedPorts.get(host)) == null) {
                ports = new HashSet<Integer>();
                hostOccupiedPorts.put(host, ports);
            }
            // Via DMZ, a port must be free cluster-wide. Otherwise only this host's ports are checked,
            // and the cluster-wide set is not updated.
            if (connectedViaDMZ) {
                ports = occupiedPorts;
            } else {
                ports = (hostOccupiedPorts.get(host));
            }
            HashSet<Integer> hostPorts = (hostOccupiedPorts.get(host));
            for (int chosenPort : portList) {
                // Port 0 is never handed out. On the DMZ path a port must also be free on this
                // host and is recorded in both sets. Example: with candidates {5000, 5001} and
                // 5000 held on host A only, a non-DMZ request for A gets 5001 and one for B gets
                // 5000.
                if (!ports.contains(chosenPort) && (chosenPort != 0)) {
                    if (ports == occupiedPorts) {
                        if (hostPorts.contains(chosenPort)) {
                            continue;
                        }
                        hostPorts.add(chosenPort);
                    }
                    ports.add(chosenPort);
                    port = chosenPort;
                    break;
                }
            }
        }
        return port;
    }

    /**
     * Remove port from use.
     * 
     * @param port
     *            The port to remove.
     * @param host
     *            The host that used the port.
     */
    public void removePort(Integer port, String host) {
        synchronized (occupiedPorts) {
            // Unknown hosts are ignored. The freed port is recorded so that later requests try it
            // last.
            HashSet<Integer> hostPorts = hostOccupiedPorts.get(host);
            if (hostPorts != null) {
                hostPorts.remove(port);
            }
            if (!isHeldByAnyHost(port)) {
                occupiedPorts.remove(port);
            }
            if (AVOID_RECENTLY_USED_ACTIVE_PORTS) {
                addPortToLastUsedList(port);
            }
        }
    }

    /**
     * Remove all ports from the list of used ports that are used by <code>host</code>.
     * 
     * @param host
     *            The host whose ports are to be removed.
     */
    public void removeAllFromHost(String host) {
        // Ports released here are not added to the recently used list.
        synchronized (occupiedPorts) {
            HashSet<Integer> hostPorts = hostOccupiedPorts.get(host);
            if (hostPorts != null) {
                hostOccupiedPorts.remove(host);
                for (Integer port : hostPorts) {
                    if (!isHeldByAnyHost(port)) {
                        occupiedPorts.remove(port);
                    }
                }
            }
        }
    }

    /**
     * Tells whether any host still holds the port. Called with the occupiedPorts lock held.
     */
    private boolean isHeldByAnyHost(Integer port) {
        for (HashSet<Integer> hostPorts : hostOccupiedPorts.values()) {
            if (hostPorts.contains(port)) {
                return true;
            }
        }
        return false;
    }

    public void membershipChange(NodeId node, State previousState, State newState) {
        // Only a TE node reaching Stopped releases ports, and it releases every port recorded
        // under its host name.
        if (!node.getType().equals("TE")) {
            return;
        }
        if (newState == State.Stopped) {
            removeAllFromHost(node.getHostName());
        }
    }

    /**
     * Change the order of the candidate ports for data connections based on
     * past active port usage. Recently freed ports are moved to the end of the
     * list, least recently freed first.
     */
    private synchronized int[] reorderCandidatePorts(int[] portList) {
        // Expired entries are dropped first, so only ports freed in the last five minutes are
        // moved back.
        agePortsOffLastUsedList();
        if ((lastUsedActivePorts.size() == 0) || (portList.length < 2)) {
            return portList;
        }
        ArrayList<Integer> reorderedPortList = new ArrayList<Integer>(portList.length);
        ArrayList<Integer> intersectionLastUsedAndPortList = new ArrayList<Integer>();
        // Ports not freed recently keep their order and come first. Recently freed ones follow in
        // the order they were freed. Example: candidates {5000, 5001, 5002}, with 5002 freed
        // before 5000, become {5001, 5002, 5000}.
        for (int port : portList) {
            if (lastUsedActivePorts.contains(new ActivePortLastUsed(port, 0))) {
                intersectionLastUsedAndPortList.add(port);
            } else {
                reorderedPortList.add(port);
            }
        }

        Iterator<ActivePortLastUsed> iterator = lastUsedActivePorts.iterator();
        while (iterator.hasNext()) {
            ActivePortLastUsed oldPort = (iterator.next());
            if (intersectionLastUsedAndPortList.contains(oldPort.getPort())) {
                reorderedPortList.add(oldPort.getPort());
            }
        }
        int[] reordered = new int[portList.length];
        int i = 0;
        for (Iterator<Integer> iter = reorderedPortList.iterator(); iter.hasNext();) {
            Integer intObj = iter.next();
            reordered[i++] = intObj.intValue();
        }
        return reordered;
    }

    /**
     * Remove ActivePortLastUsed from last used list where port has guard time
     * expired.
     */
    private synchronized void agePortsOffLastUsedList() {
        ActivePortLastUsed oldPort;
        for (Iterator<ActivePortLastUsed> iter = lastUsedActivePorts.iterator(); iter.hasNext();) {
            oldPort = iter.next();
            if (oldPort.guardTimeExpired()) {
                iter.remove();
            }
        }
    }

    /**
     * Adds the specified port to the tail of the last used active port list.
     * 
     * @param freedPort
     */
    private synchronized void addPortToLastUsedList(int freedPort) {
        ActivePortLastUsed lastUsed = new ActivePortLastUsed(freedPort, (new Date()).getTime());
        // Equality is by port, so freeing a port again replaces its old entry and appends a fresh
        // timestamp. This keeps the list ordered by free time.
        if (lastUsedActivePorts.contains(lastUsed)) {
            lastUsedActivePorts.remove(lastUsed);
        }
        lastUsedActivePorts.add(lastUsed);
    }

    /**
     * Utility class for keeping track of recently used active ports.
     * Implements a guard timer.
     */
    static class ActivePortLastUsed implements Comparable<ActivePortLastUsed> {
        private long timestamp;
        private int port;
        private static final long MAX_AGE = 300000L; // 5 minutes

        ActivePortLastUsed(int port, long timestamp) {
            this.port = port;
            this.timestamp = timestamp;
        }

        int getPort() {
            return (port);
        }

        boolean guardTimeExpired() {
            // An entry expires strictly after 300000 ms.
            return (new Date()).getTime() > (timestamp + MAX_AGE);
        }

        public boolean equals(Object o) {
            if (o instanceof ActivePortLastUsed) {
                return equals((ActivePortLastUsed) o);
            } else {
                return super.equals(o);
            }
        }

        public boolean equals(ActivePortLastUsed o) {
            return (getPort() == o.getPort());
        }

        public int compareTo(ActivePortLastUsed o) {
            if (timestamp == o.timestamp) {
                return (0);
            } else if (timestamp < o.timestamp) {
                return (-1);
            } else {
                return (+1);
            }

        }

        public int hashCode() {
            return (getPort());
        }
    }

}
