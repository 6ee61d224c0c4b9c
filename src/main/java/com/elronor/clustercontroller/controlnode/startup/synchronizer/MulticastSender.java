/*
 * Runs on a daemon thread that repeatedly multicasts one serialized Packet naming this node and
 * its cluster id to the group that MulticastReceiver listens on. beginBroadcast starts the thread,
 * and endBroadcast clears the volatile flag that the send loop checks after each sleep. Because a
 * Thread can only be started once, each broadcast round needs a new instance.
 */
package com.elronor.clustercontroller.controlnode.startup.synchronizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

class MulticastSender extends Thread {
    private static final Logger logger = Logger
            .getLogger("com.elronor.clustercontroller.controlnode.startup.synchronizer.MulticastSender");

    private String multicastAddress;
    private int multicastPort;
    private Packet packet;
    /**
     * Volatile so that a change made by endBroadcast on the caller's thread is seen by the send
     * loop.
     */
    private volatile boolean running;

    MulticastSender(String multicastAddress, int multicastPort) {
        this.multicastAddress = multicastAddress;
        this.multicastPort = multicastPort;
    }

    /**
     * Sets running and packet before starting the thread, so run sees them from the first pass.
     */
    void beginBroadcast(String nodeName, String databaseId) {
        running = true;
        packet = new Packet(nodeName, databaseId);
        setDaemon(true);
        setName("StartupSynchronizationBroadcaster");
        super.start();
    }

    public void run() {
        logger.debug("Beginning broadcast...");
        try {
            InetAddress address = InetAddress.getByName(multicastAddress);
            MulticastSocket multicastSocket = new MulticastSocket(multicastPort);
            try {
            // A TTL of 5 limits how many router hops the datagrams can cross.
            multicastSocket.setTimeToLive(5);

            multicastSocket.joinGroup(address);
            byte[] data = getPacketData(packet);
            DatagramPacket datagram = new DatagramPacket(data, data.length, address, multicastPort);

            // Sends at least once. After endBroadcast one more send may still happen, because the
            // flag is read only after the sleep.
            do {
                logger.debug("Broadcasting database id " + packet.getDatabaseId());
                multicastSocket.send(datagram);
                try {
                    // An interrupt ends the thread at once, and the finally block still closes the
                    // socket.
                    Thread.sleep(StartupSynchronizer.SEND_INTERVAL);
                } catch (InterruptedException e) {
                    logger.warn("Ending broadcast", e);
                    return;
                }
            } while (running);

            multicastSocket.leaveGroup(address);
            } finally {
                multicastSocket.close();
            }

        } catch (IOException e) {
            logger.warn("Broadcast failed", e);
        }
    }

    /**
     * Does not interrupt or join the thread, so it stops on its own within about one
     * SEND_INTERVAL.
     */
    void endBroadcast() {
        this.running = false;
    }

    /**
     * If serialization throws, this returns whatever bytes were written so far, which may be an
     * empty array.
     */
    private byte[] getPacketData(Packet packet) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(packet);
        } catch (IOException e) {
            logger.error("Error encoding the received packet", e);
        }
        return byteArrayOutputStream.toByteArray();
    }
}
