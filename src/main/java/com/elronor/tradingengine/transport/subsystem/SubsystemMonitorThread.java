package com.elronor.tradingengine.transport.subsystem;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.subsystem.SubsystemSettingsId;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * SubsystemMonitorThread is a thread that simply monitors the subsystem created by the TE server.
 * If anything should happen to the subsystem, intentionally or unintentionally, it will restart
 * the subsystem so it does not stop running. The class will read from a socket until a shutdown 
 * event is received.
 * 
 */
public class SubsystemMonitorThread extends EventedThread
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.subsystem.SubsystemMonitorThread");
    /**
     * Set from another thread through setStopping. The loop checks it only when a blocking read
     * returns.
     */
    private volatile boolean isStopping = false;
    private Socket connectedSocket;
    private int monitorPort;
    private String host;
    private String subsystemId;
    
    /**
     * 
     * @param monitorPort the port the subsystem can be monitored on
     * @param host the host the subsystem is running on
     * @param subsystemId the id of the subsystem
     */
    public SubsystemMonitorThread(int monitorPort, String host, String subsystemId) {
        if (monitorPort == 0) { throw new IllegalArgumentException("monitorPort must be greater than zero"); }
        if (StringUtil.isNullEmptyOrBlank(host)) { throw new IllegalArgumentException("host must not be null"); }
        if (StringUtil.isNullEmptyOrBlank(subsystemId)) { throw new IllegalArgumentException("subsystemId must not be null"); }

        this.monitorPort = monitorPort;
        this.host = host; 
        this.subsystemId = subsystemId;

        logger.debug("New subsystem monitor created with the following values [host=" + host + ", port=" + monitorPort + ", subsystemID=" + subsystemId + "]");

    }
    
    /**
     * Get the recorded host the subsystem is running on.
     * @return the host name
     */
    String getHost() {
        return host;
    }
    
    /**
     * 
     * @return the port the subsystem is monitored on
     */
    int getMonitorPort() {
        return monitorPort;
    }
    
    /**
     * 
     * @return the id of the monitored subsystem
     */
    String getSubsystemId() {
        return subsystemId;
    }

    /**
     * Sets the stopping flag for this subsystem
     * @param stopping
     */
    public void setStopping(boolean stopping) {
        this.isStopping = stopping;
    }

    /**
     * Is this subsystem in the process of stopping?
     * @return true if stopping
     */
    boolean isStopping() {
        return isStopping;
    }

    /**
     * Connects to the subsystem and reads from it until stopping; restarts the subsystem
     * if the connection ends unexpectedly.
     */
    protected void primRun() {

        // Naming the thread after the subsystem id makes it identifiable among other threads.
        setName(getSubsystemId() + "-SubsystemMonitor");
        logger.info("Starting to monitoring running subsystem: " + getSubsystemId());

        Socket monitorSocket = null;

        // Null means all four connection attempts failed.
        InputStream monitorStream = establishConnectionToSubsystem(monitorSocket);
        monitorSocket = connectedSocket;
        
        if (monitorStream == null) {
            logger.error("Unable to monitor the subsystem, it does not appear to have started correctly");
            // The cluster is told the subsystem is not running on this node. No restart is
            // attempted on this path.
            SubsystemHelper.updateSubsystemInfoOnCluster(getSubsystemId(), false);
            return;
        }

        // Any byte the subsystem sends is logged and ignored. Only end of stream or an IOException
        // counts as the subsystem having gone away.
        while (!isStopping()) {
            int result = 0;
            try {
                result = monitorStream.read();
            } catch (IOException e) {
                logger.error("Unexpected shutdown of subsystem, attempting to restart it");
                cleanupSocket(monitorSocket);
                restartSubsystem();
                break;
            }
            // Checked again after the read, so data or end of stream that arrives during a
            // requested stop does not trigger a restart.
            if (isStopping()) {
                break;
            }
            // -1 means the subsystem closed its end of the connection.
            if (result == -1) {
                logger.error("Unexpected shutdown of subsystem, attempting to restart it");
                cleanupSocket(monitorSocket); 
                restartSubsystem();
                break;
            } else {
                logger.debug("Read " + result + " unexpected bytes off of the monitor socket, resuming read...");
            }
        }
        
        cleanupSocket(monitorSocket);

        logger.info("Finished monitoring running subsystem: " + getSubsystemId());
    }
    
    /**
     * Helper method to cleanup the passed in socket
     * @param monitorSocket
     */
    private void cleanupSocket(Socket monitorSocket) {
        try {
            // clean up the socket
            if (monitorSocket != null) {
                monitorSocket.close();
            }
            monitorSocket = null;
        } catch (IOException e) {
            logger.debug("Error while cleaning up the subsystem montior socket...", e);
        }
    }
    
    /**
     * Connect to the subsystem and set our input stream so we can monitor it. We will attempt to
     * connect 4 times before giving up.
     * @param monitorSocket
     * @return the stream to read from, or null if no connection could be made
     */
    private InputStream establishConnectionToSubsystem(Socket monitorSocket) {

        InputStream inputStream = null;

        // Up to four attempts, each a 1000 ms sleep plus a connect with a 2000 ms timeout, so
        // about 4 × 3 s = 12 s before giving up.
        SocketAddress socketAddr = new InetSocketAddress(getHost(), getMonitorPort());
        int retryCount = 1;
        
        while (retryCount < 5) {
            // first wait 1 second to give the sub-system time to actually start
            try {
                Thread.sleep(1000);
                monitorSocket = new Socket();
                // Keep-alive lets the operating system detect a dead peer on this otherwise idle
                // connection.
                monitorSocket.setKeepAlive(true);
                monitorSocket.connect(socketAddr, 2000);
    
                // set the stream to read
                inputStream = new BufferedInputStream(monitorSocket.getInputStream());
                connectedSocket = monitorSocket;

                break; // connected, exit out of this loop
            } catch (Exception e) {
                logger.debug("Unable to connect to subsystem, tried " + retryCount + " of 4 times", e);
                cleanupSocket(monitorSocket);
            }
            retryCount++;
        }

        return inputStream;
    }

    /**
     * Restart the subsystem
     */
    private void restartSubsystem() {
        SubsystemManager.getInstance().restartSubsystem(new SubsystemSettingsId(getSubsystemId()));
    }
    
}
