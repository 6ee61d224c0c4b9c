/*
 * Opens outbound X.25 connections carried over TCP, trying each configured brick in list order
 * until one accepts. connectSocket first reserves a slot for the brick through ResourceManager,
 * then builds the call table from the settings and connects a TLibSocket. The fields resourceId
 * and acquired carry that reservation from a successful connectSocket to disconnect, which gives
 * it back. If a step fails, the slot is returned at once, the failure is recorded and the next
 * brick is tried; once every brick has failed, all causes are logged and an IOException is thrown.
 * The socket constructor wraps an inbound connection that has no remote NUA.
 */
package com.dalrolia.transport.ioclients.x25client;

import com.dalrolia.clusterold.resourcemanager.ResourceManager;
import com.dalrolia.transport.ioclients.PacketIoClientImpl;
import com.dalrolia.transport.x25.X25Brick;
import com.elronor.util.Pair;

import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.lib.tlib.x25OverTcp.X25OverTcpCallTabFields;
import de.dalrolia.tlib.server.TLibSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public final class X25IoClientImpl extends PacketIoClientImpl {
    private static final Logger log =
            Logger.getLogger("com.dalrolia.transport.ioclients.x25client.X25IoClientImpl");

    /**
     * Milliseconds that disconnect waits before releasing the slot and closing; 5000 is five
     * seconds.
     */
    private static final int TLIB_BREATHING_TIME = 5000;

    private final int maximumDataSize;
    private final String remoteNUA;
    /**
     * Together with acquired, records the brick slot held for the current connection. Both are
     * cleared after a failed attempt, and acquired is reset by disconnect, so the slot is not
     * returned twice.
     */
    private String resourceId;
    private boolean acquired;

    public X25IoClientImpl(X25IoClientSettings settings) {
        super(settings);

        maximumDataSize = settings.getMaximumDataSize();
        remoteNUA = settings.getRemoteNUA();
    }

    /**
     * Inbound case: the socket is already connected, so remoteNUA stays null and
     * getRemoteDescription reports an inbound partner.
     */
    public X25IoClientImpl(Socket socket, int maximumDataSize) throws IOException {
        super(socket);

        this.maximumDataSize = maximumDataSize;
        this.remoteNUA       = null;
    }

    private X25IoClientSettings getSettings() {
        return (X25IoClientSettings) settings;
    }

    @Override
    protected int getMaximumPacketSize() {
        return maximumDataSize;
    }

    @Override
    public String getClientName() {
        return "X25IoClient";
    }

    @Override
    public String getRemoteDescription() {
        // A null NUA selects the inbound text; a NUA of "12345" gives "X.25 remote partner (NUA:
        // 12345)".
        return (remoteNUA == null) ? "X.25 remote partner (inbound)" :
                "X.25 remote partner (NUA: " + remoteNUA + ")";
    }

    /**
     * In {@code settings} there could be a list of X.25 "hosts." We'll try TCP/IP connecting to each (in order)
     * until we succeed.
     * <p/>
     * Eventually, if we're not succeeding, we'll throw an {@link IOException}...
     *
     * @throws IOException if we can't connect to any of the hosts (hopefully with an informative message...).
     */
    @Override
    protected Socket connectSocket() throws IOException {
        // Used to record any possibly-useful information about connection failures for error reporting:
        List<Pair<String, Throwable>> throwables = new ArrayList<Pair<String, Throwable>>(getSettings().getBricks().size());

        if (log.isDebugEnabled()) {
            log.debug("Attempting to create X.25 outbound connection using settings " + getSettings());
        }

        for (int i = 0; i < getSettings().getBricks().size(); i++) {
            X25Brick brick = getSettings().getBricks().get(i);

            if (log.isTraceEnabled()) {
                log.trace("Trying to use brick " + brick);
            }

            try {
                resourceId = brick.getResourceId();
                // The brick's maximum outbound calls is the limit passed with its resource id. A
                // false result means the brick is at capacity, and the IOException below is caught
                // like any connect failure so the next brick is tried.
                acquired = ResourceManager.getInstance().tryAcquireResource(resourceId, brick.getMaxOutCalls());

                if (!acquired) {
                    throw new IOException("Resource " + resourceId + " is not available");
                }

                // Any failure to create or connect the socket is caught as a generic Throwable below,
                // so that the next brick can be tried.
                final TLibSocket sock = new TLibSocket();
                
                // The brick index lets buildCallTabFields put this brick's host into the call
                // table.
                sock.connect(buildCallTabFields(i), brick.getSnmpCommunityPassword(), 
                        brick.getSnmpPort(),
                        brick.getSyslogTableId());

                if (log.isDebugEnabled()) {
                    log.debug("Connection accepted by the X.25 router");
                }
                
                // resourceId and acquired stay set after this return, so disconnect can give the
                // slot back.
                return sock;
            } catch (Throwable t) {
                // Stores the host with its cause for the error log written once every brick has
                // failed.
                throwables.add(Pair.create(getSettings().getBricks().get(i).getHost(), t));
                if (log.isTraceEnabled()) {
                    log.trace("X.25 outbound connection attempt failed for brick "
                            + getSettings().getBricks().get(i).getHost(), t);
                }
                // The slot is returned only when tryAcquireResource granted it; if acquisition
                // itself failed, nothing is held.
                if (acquired) {
                    ResourceManager.getInstance().returnResource(resourceId);
                }
                resourceId = null;
                acquired = false;
            }
        }

        // We couldn't connect to any of the hosts, an exception is in order...

        for (Pair<String, Throwable> pair : throwables) {
            // Reached only when no brick connected; with an empty brick list nothing is logged and
            // the exception follows directly.
            log.error("Couldn't create outbound X.25 connection using brick " +
                    pair.getLeft() + ", reason: " + pair.getRight());
        }

        throw new IOException("Unable to create outbound X.25 connection");
    }

    @Override
    public void disconnect() throws IOException {
        try {
            // An interrupt only cuts the wait short; the slot is still released and the socket
            // still disconnected.
            Thread.sleep(TLIB_BREATHING_TIME);
        } catch (InterruptedException ex) {
            // Interrupted... Who are we to argue?
        }

        // The slot is released before super.disconnect, and clearing the flag keeps a second
        // disconnect from returning it again.
        if (acquired) {
            ResourceManager.getInstance().returnResource(resourceId);
            acquired = false;
        }

        super.disconnect();
    }

    /**
     * Fills the call table with the logical name, the remote NUA and the host of the brick at
     * hostIndex, then reverse charging as 1 or 0, packet and window sizes, and call user data and
     * protocol id decoded from hex.
     */
    protected X25OverTcpCallTabFields buildCallTabFields(int hostIndex) throws TlibException {
        X25IoClientSettings x25Settings = getSettings();
        X25OverTcpCallTabFields callTab = new X25OverTcpCallTabFields(x25Settings.getLogicalName(),
                x25Settings.getRemoteNUA(), x25Settings.getBricks().get(hostIndex).getHost());

        callTab.setReverseChargingFlag(x25Settings.isReverseCharging() ? 1 : 0);
        callTab.setPacketSize(x25Settings.getPacketSize());
        callTab.setWindowSize(x25Settings.getWindowSize());
        callTab.setCud(x25Settings.getCallUserDataAsByteArray());
        callTab.setProtocolId(x25Settings.getProtocolIdAsByteArray());

        return callTab;
    }
    
}
