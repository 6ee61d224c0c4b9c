/*
 * Coordinates startup by listening on a multicast group for packets from other nodes that carry
 * the same cluster id. waitToGo blocks until that id has gone unheard for a full receive timeout,
 * and canGo then settles which of the competing broadcasters may proceed. Each method opens,
 * joins, leaves and closes its own socket, so no socket state is kept between calls. Both methods
 * pass raw datagrams through getPacket, which turns anything it cannot decode into null, and they
 * then handle it like a packet for another cluster.
 */
package com.elronor.clustercontroller.controlnode.startup.synchronizer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

class MulticastReceiver {
    private static final Logger logger = Logger
        .getLogger("com.elronor.clustercontroller.controlnode.startup.synchronizer.MulticastReceiver");

    /**
     * Receive buffer size in bytes; a serialized Packet must fit in it, or getPacket fails to
     * decode it and returns null.
     */
    private static final int PACKET_SIZE = 512;

    private String multicastAddress;
    private int multicastPort;

    MulticastReceiver(String multicastAddress, int multicastPort) {
        this.multicastAddress = multicastAddress;
        this.multicastPort = multicastPort;
    }

    /**
     * Returns only once no packet for clusterId has arrived for RECEIVE_TIMEOUT milliseconds. The
     * timeout can come from the socket, or from the loop check when only other clusters' packets
     * keep arriving; both end in the catch below.
     */
    public void waitToGo(String clusterId) throws IOException {
        logger.debug("Waiting for broadcasts of our cluster id to stop...");
        InetAddress address = InetAddress.getByName(multicastAddress);
        MulticastSocket multicastSocket = new MulticastSocket(multicastPort);
        // The socket timeout makes receive throw SocketTimeoutException when the group falls
        // silent, which ends the wait.
        multicastSocket.setSoTimeout(StartupSynchronizer.RECEIVE_TIMEOUT);
        multicastSocket.joinGroup(address);
        DatagramPacket datagram = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);

        try {
            long startTime = System.currentTimeMillis();

            do {
                // The same datagram and buffer are reused on every pass.
                multicastSocket.receive(datagram);
                Packet packet = getPacket(datagram);

                if (packet != null
                    && packet.getDatabaseId().equalsIgnoreCase(clusterId)) {
                    // if we received a packet with the same cluster id as us, go back to waiting
                    startTime = System.currentTimeMillis();
                }
            } while (System.currentTimeMillis() <= startTime + StartupSynchronizer.RECEIVE_TIMEOUT);

            // We didn't receive a packet with our cluster id, so throw the timeout exception we're
            // waiting for
            throw new SocketTimeoutException();
        } catch (SocketTimeoutException e) {
            // The SocketTimeoutException is the normal exit of waitToGo, whether the socket threw
            // it or the loop did.
            logger.debug("Timed out waiting for a packet with cluster id " + clusterId
                + ", it's now safe to proceed with start up.");
        } finally {
            // Runs on every exit, including IOExceptions that propagate to the caller, so the
            // group is always left and the socket closed.
            multicastSocket.leaveGroup(address);
            multicastSocket.close();
        }
    }

    /**
     * Counts three rounds before returning true. A packet for another cluster, or one that cannot
     * be decoded, does not count. A socket timeout counts as a round. A packet with an equal node
     * name, such as this node's own broadcast, also counts.
     */
    public boolean canGo(String nodeName, String databaseId) throws IOException {
        InetAddress address = InetAddress.getByName(multicastAddress);
        MulticastSocket multicastSocket = new MulticastSocket(multicastPort);
        multicastSocket.setSoTimeout(StartupSynchronizer.RECEIVE_TIMEOUT);
        multicastSocket.joinGroup(address);
        DatagramPacket datagram = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);

        try {
            for (int mutexReceived = 0; mutexReceived < 3; mutexReceived++) {
                try {
                    multicastSocket.receive(datagram);
                    Packet packet = getPacket(datagram);

                    // Both of these are treated as foreign packets and undo the loop's increment
                    // (see 92).
                    if (packet != null && packet.getDatabaseId().equalsIgnoreCase(databaseId)) {
                        // A packet with our clusterId was received, see who broadcasted it
                        int compareResults = nodeName.compareTo(packet.getNodeName());

                        if (compareResults < 0) {
                            // This node's name sorts before the other one so we cannot go
                            logger.debug("We cannot go, " + packet.getNodeName() + " can");
                            // For example, nodeName "a" against packet "b" gives a negative
                            // compareTo, so the node with the greater name wins and this one
                            // yields.
                            return false;

                        } else if (compareResults > 0) {
                            // This node's name sorts after the other one so we wait for it to stop
                            logger.debug("Waiting for " + packet.getNodeName() + " to stop broadcasting");
                            // With nodeName "b" against "a", the count starts over, so three more
                            // rounds are needed before this node can go.
                            mutexReceived = 0;
                        }
                    } else {
                        // This cancels the for-loop's increment, so foreign packets never move the
                        // count toward three.
                        mutexReceived--;
                    }
                } catch (SocketTimeoutException e) {
                    // The timeout is swallowed, so that round still counts; three silent timeouts
                    // in a row, about 7.5 s at 2500 ms each, also end in true.
                    logger.warn("Timed out waiting for startup synchronization broadcasts.");
                }
            }
        } finally {
            multicastSocket.leaveGroup(address);
            multicastSocket.close();
        }

        logger.debug("This node is the only one that is broadcasting database id " + databaseId
                + " so we can proceed");
        return true;
    }

    /**
     * Returns null on any decoding failure, and callers must check for that.
     */
    private Packet getPacket(DatagramPacket datagram) {
        logger.debug("Receiving packet...");
        Packet packet = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(datagram.getData());
        ObjectInputStream objectInputStream = null;
        try {
            // Only Packet and String may be resolved, and proxy classes are refused, so the stream
            // cannot build any other type.
            objectInputStream = new ObjectInputStream(byteArrayInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!Packet.class.getName().equals(name)
                            && !String.class.getName().equals(name)) {
                        throw new InvalidClassException(name,
                                "Unexpected class in startup synchronization packet");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    throw new InvalidClassException("Proxy classes are not expected in "
                            + "startup synchronization packets");
                }
            };
            // Only the first object in the buffer is read, so any bytes left over from a longer
            // earlier datagram are ignored.
            packet = (Packet) objectInputStream.readObject();
        } catch (Exception e) {
            // Every failure, including a ClassCastException or an InvalidClassException, ends
            // here, and packet stays null.
            logger.warn("Error decoding the received packet: " + e.getMessage());
            logger.debug("", e);
        } finally {
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    logger.error("Error decoding the received packet", e);
                }
            }
        }
        logger.debug("Received packet [" + packet + "]");

        return packet;
    }
}
