/*
 * Opens a local listening socket, plain or TLS, on which an FTP server makes an active-mode data
 * connection back to this client. Each constructor picks a port from a configured list of ports
 * and ranges, checking candidates against PortDataConnectionSingleton, a trial bind and a JVM-wide
 * set of reserved ports, then binds it with an accept timeout. The caller starts the thread,
 * advertises getPort(), and collects the accepted socket from waitForConnection(), which blocks
 * until run() has finished. Closing gives the port back to the allocator and the shared set and,
 * for DMZ routing, cancels the forwarding rule for that port.
 */
package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.cluster.management.ClusterInfoImpl;
import com.dalrolia.dmznode.ActiveForwardingRules;
import com.dalrolia.dmznode.DmzAgent;
import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.ForwardingRule;
import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.ssl.SSLSecurity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * One-shot listener for an FTP PORT mode data connection. run() accepts a single connection, closes
 * the server socket and releases its port, then wakes any thread in waitForConnection().
 */
public class DataPortServer extends Thread {

    private static Logger logger = Logger
            .getLogger(DataPortServer.class);

    /**
     * Separate named logger, used by run() for its two progress messages only when the class
     * logger's debug level is off.
     */
    private static Logger sLogger = Logger
            .getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");

    private static String CONSIDER_PASV_MSG = "Consider using PASV mode with partner servers that support it. (See settings for partner FTP delivery exchanges.)";

    /**
     * Null until a constructor binds it, and null again once closeServerSocket has run;
     * waitForConnection and releasePort test it to learn whether the listener is still open.
     */
    private ServerSocket dataServerSocket = null;

    /**
     * Set only by a successful accept in run(); it stays null after a timeout, a close from
     * another thread or an accept error, and that null is what waitForConnection returns.
     */
    private Socket dataSocket = null;

    /**
     * When true, closeServerSocket also cancels the DMZ forwarding rule whose from-port equals
     * this socket's port.
     */
    private boolean connectedViaDMZ = false;

    /**
     * Local cluster node's host name, passed with every getPort and removePort call to
     * PortDataConnectionSingleton.
     */
    private String host = null;

    /**
     * Shared by every instance in this JVM. A port is added in findActivePort and removed in
     * closeServerSocket, or in releasePort when binding fails, so two live instances never hold
     * the same port.
     */
    private final static HashSet<Integer> usedPorts = new HashSet<Integer>();

    /**
     * 0xffff is 65535, the highest TCP port; parse uses it as the end of an open range such as
     * "60000-".
     */
    private static int MAX_PORT = 0xffff;

    /**
     * Constructor
     * 
     * @param timeout
     *            time in ms to wait for the server to make the data connection
     */
    public DataPortServer(int timeout, InetAddress localHost, boolean dmz,
            String activePorts) throws IOException {
        connectedViaDMZ = dmz;
        host = ClusterInfoImpl.getInstance().getLocalNodeId().getHostName();
        // Throws an IOException if it can't find a port.
        int port = findActivePort(timeout, dmz, activePorts);
        // Backlog of one, since a single data connection is expected. If the bind or setSoTimeout
        // throws, releasePort gives the chosen port back before the exception leaves the
        // constructor.
        boolean bound = false;
        try {
            dataServerSocket = new ServerSocket(port, 1, localHost);
            // The same timeout bounds accept() in run(), which then ends with
            // SocketTimeoutException.
            dataServerSocket.setSoTimeout(timeout);
            bound = true;
        } finally {
            if (!bound) {
                releasePort(port);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("FTP client waiting for PORT mode data connection "
                    + "from server on: " + dataServerSocket);
            logger.debug(CONSIDER_PASV_MSG);
        }
    }

    /**
     * Constructor
     * 
     * @param timeout
     *            time in ms to wait for the server to make the data connection
     */
    public DataPortServer(int timeout, InetAddress localHost,
            ServerExchangePoint serverExchangePoint, boolean dmz,
            String activePorts) throws IOException {
        connectedViaDMZ = dmz;
        host = ClusterInfoImpl.getInstance().getLocalNodeId().getHostName();
        // Every failure inside, including the IllegalStateException below and IOExceptions from
        // findActivePort or the bind, is logged and rethrown as a new IOException wrapping it.
        try {
            if (serverExchangePoint == null) {
                throw new IllegalStateException(
                        "Unable to initiate active ftps without a server certificate.");
            }
            // Figure out which certificate must be used for secure ftp
            CertificateId cert = serverExchangePoint.getServerSettings()
            .getCertificateId();
            // Create a crossworks X509Certificate
            PersonalX509Certificate xWorksCert = PersonalX509Certificate
                    .getInstance(cert);
            SSLSecurity sslSecurity = new SSLSecurity(xWorksCert);
            SSLServerSocketFactory factory = sslSecurity
                    .createServerSocketFactory();

            // throws an IOException if it can't find a port.
            int port = findActivePort(timeout, dmz, activePorts);
            boolean bound = false;
            try {
                SSLServerSocket newSocket = (SSLServerSocket) factory
                        .createServerSocket(port, 1, localHost);
                dataServerSocket = newSocket;
                // Accepted sockets run the TLS handshake in client mode, so this side stays the
                // TLS client on the data connection even though it is the one accepting it.
                newSocket.setUseClientMode(true);
                newSocket.setEnabledProtocols(TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
                dataServerSocket.setSoTimeout(timeout);
                bound = true;
            } finally {
                if (!bound) {
                    releasePort(port);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("FTP client waiting for PORT mode SSL data connection from server on: " + dataServerSocket);
                logger.debug(CONSIDER_PASV_MSG);
            }
        } catch (GeneralSecurityException e) {
            logger.error(null, e);
            throw new IOException(e.toString(), e);
        } catch (Exception e) {
            logger.error(null, e);
            throw new IOException(e.toString(), e);
        }

    }

    /**
     * will return a free port from the port range or port(0)
     */
    private int findActivePort(int timeout, boolean dmz, String activePorts)
    throws IOException {

        // A setting of exactly "0" after trimming skips the search and returns 0 so the OS picks
        // the port; that port is never added to usedPorts.
        if (!StringUtil.isNullEmptyOrBlank(activePorts) && activePorts.trim().equals("0")) {
            // return ephemoral port
            return 0;
        }

        int port = -1;
        long startTime = new Date().getTime();
        // Ports rejected during this search; each parse call drops them from the candidate list so
        // getPort is not offered them again.
        ArrayList<Integer> exceptionList = new ArrayList<Integer>();
        boolean retry = false;
        do {
            // Retries go on until more than timeout ms have passed since the start, sleeping 500
            // ms each time; with a 10000 ms timeout that is roughly 20 retries. An interrupt
            // during the sleep is ignored.
            if (retry) {
                long nowTime = new Date().getTime();
                if (nowTime > startTime + timeout) {
                    logger.warn(" timeout waiting for free active port");
                    break;
                }

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                }

                retry = false;
            }

            try {
                // The setting is parsed again on each pass; an empty result or a malformed entry
                // ends the search with an IOException through the catch below.
                int ports[] = parse(activePorts, exceptionList);
                if (ports == null || ports.length == 0) {
                    throw new IllegalArgumentException(
                            "There are no available ports within range:" + activePorts);
                }
                // A negative answer means no port is free right now; the loop waits and asks again
                // without excluding anything.
                port = PortDataConnectionSingleton.getInstance().getPort(ports, dmz, host);
                if (port < 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("getPorts returned invalid port " + port
                                + ", retrying...");
                    }
                    retry = true;
                    continue;

                }

                if (port == 0) {
                    // Ephemoral port from OS, assume it's good...
                    break;
                } else if (port > 0 && !checkPortUnbound(port)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("getPorts returned port " + port
                                + " but it may already be in use");
                    }
                    exceptionList.add(port);
                    PortDataConnectionSingleton.getInstance().removePort(port,
                            host);
                    retry = true;
                    continue;
                }
            } catch (Exception e) {
                logger.error("Failed to retrieve port", e);
                IOException ioe = new IOException(e);
                throw ioe;
            }
            // Reserves the port in the JVM-wide set; if another instance already holds it, the
            // port is excluded and the search retried. Port 0 breaks out earlier and is never
            // reserved here.
            if (!retry) {
                synchronized (usedPorts) {
                    if (!usedPorts.add(port)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("getPorts returned port "
                                    + port
                                    + " but it is already in the usedPorts list.");
                        }
                        exceptionList.add(port);
                        retry = true;
                    }
                }
            }
        } while (retry);
        if (logger.isDebugEnabled() && exceptionList.size() > 0) {
        logger.debug("FTP active port determination had " + exceptionList.size() +
        " ports with some sort of issue: " + exceptionList.toString());
        }

        // A negative port here means the timeout ended the loop right after getPort returned a
        // negative value.
        if (port < 0) {
            throw new IOException(
                    "There are no available ports within range:" + activePorts);
        }

        long endTime = new Date().getTime();
        // Logged when the search used more than half the timeout, for example over 5000 ms of a
        // 10000 ms timeout.
        if (endTime > startTime + (timeout / 2)) {
        logger
        .info(
                " took longer than desired to find a free active port; consider increasing available active ports or lowering max connections");
        }

        return port;
    }

    /**
     * Accepts the data connection from the server, then wakes up any thread
     * blocked in waitForConnection() and closes the server socket
     */
    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "pretty sure we don't need to add protection on dataServerSocket here")
    public void run() {
        if (logger.isDebugEnabled()) {
            logger
            .debug("Waiting for data connection from server (PORT mode)...");
        } else if (sLogger.isDebugEnabled()) {
            sLogger
            .debug("Waiting for data connection from server (PORT mode)...");
        }

        // A single accept: after the first connection or any failure the finally block closes the
        // listener, so a second connection is never taken.
        try {
            if (dataServerSocket != null) {
                dataSocket = dataServerSocket.accept();
                if (logger.isDebugEnabled()) {
                    logger.debug("Received data connection from server");
                } else if (sLogger.isDebugEnabled()) {
                    sLogger.debug("Received data connection from server");
                }
            } else {
                logger
                .debug("Unable to call accept because dataServerSocket already closed");
            }
        } catch (SocketException e) {
            // If the server send a 550 response to a list (instead of an empty
            // list)
            // then there is no PORT mode data connection; we probably closed the
            // dataServerSocket from the control connection thread
            if (logger.isDebugEnabled()) {
                logger
                .debug(
                        "Control thread closed server socket for PORT mode data "
                        + "connection, possibly because server sent 550 (file not "
                        + "found) response to a list request (instead of sending "
                        + "an empty list)",
                        e);
            }
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an InterruptedIOException, not a SocketException, so the
            // accept timeout set in the constructor lands here rather than in the branch above.
            logger
            .warn("Timeout waiting for FTP server to establish inbound PORT mode data "
                    + "connection. "
                    + CONSIDER_PASV_MSG);
            logger
            .warn(
                    "If PASV mode is not possible, the local firewall must be configured to "
                    + "dynamically allow inbound FTP data connections from servers to which "
                    + "there is already an outbound FTP control connection (only works "
                    + "for non-SSL connections). Alternatively it must be configured "
                    + "to allow ALL inbound connections from any server to which there is "
                    + "already an outbound connection (works with SSL).",
                    e);
        } catch (IOException e) {
            logger
            .error(
                    "Error accepting inbound PORT mode data connection from FTP server. "
                    + CONSIDER_PASV_MSG,
                    e);
        } finally {
            // no longer need this server socket
            closeServerSocket();
            // If the object was waiting for a connection tell it that it is
            // ready
            this.notifyConnectionReceived();
        }
    }

    /**
     * Returns the socket port it's listening on
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "pretty sure we don't need to add protection on dataServerSocket here")
    public int getPort() {
        // Must be called while the listener is open; after closeServerSocket the field is null and
        // this throws NullPointerException. When port 0 was requested it returns the port the OS
        // chose.
        return dataServerSocket.getLocalPort();
    }

    /**
     * Returns the used port hash set
     * 
     */
    public static HashSet<Integer> getUsedPorts() {
        // Returns the shared set itself, not a copy, so callers see later changes; the lock is
        // held only while the reference is returned.
        synchronized (usedPorts) {
            return usedPorts;
        }
    }

    /**
     * Blocks until the data connection has been received or the wait is
     * interrupted
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"WA_NOT_IN_LOOP", "PS_PUBLIC_SEMAPHORES"}, justification = "Silly findbugs; using socket accept timeout, no need for a loop")
    public synchronized Socket waitForConnection() {
        // run() may already have accepted, or finished without a connection, before this is called.
        if (dataSocket != null || dataServerSocket == null) {
            return dataSocket;
        }
        try {
            if (logger.isDebugEnabled()) {
                logger
                .debug("Waiting to be notified of data connection from server...");
            }
            // This check and closeServerSocket, which nulls the field before run() notifies, both
            // hold this object's lock, so the notify cannot fall between the check and wait(). The
            // wait has no timeout of its own and relies on the accept timeout ending run().
            this.wait();
        } catch (InterruptedException e) {
            if (logger.isDebugEnabled()) {
                logger
                .debug("*** Interrupted while waiting for data connection from server; returning null socket");
            }
            // Returns null on interrupt, just as it does when run() ended without a connection.
            return null;
        }
        return dataSocket;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NN_NAKED_NOTIFY", "PS_PUBLIC_SEMAPHORES"}, justification = "is ok, used from run's finally block to cleanup waiting thread")
    public synchronized void notifyConnectionReceived() {
        // Wakes at most one thread blocked in waitForConnection; with none waiting it has no
        // effect, which is why waitForConnection first checks whether run() is already done.
        this.notify();
    }

    /**
     * The null check makes later calls return at once. Locks are taken in the order this object,
     * then usedPorts; holding usedPorts throughout keeps other instances from reserving this port
     * until it is fully released.
     */
    public synchronized void closeServerSocket() {
        if (dataServerSocket == null) {
            return;
        }
        synchronized (usedPorts) {
            try {
                // Order: free the port in the allocator, close the socket, cancel any DMZ rule,
                // then drop it from usedPorts. Allocator failures are only logged so the socket
                // still gets closed.
                PortDataConnectionSingleton.getInstance().removePort(
                        dataServerSocket.getLocalPort(), host);
            } catch (Exception e) {
                logger.warn("Unable to remove port from active port list: "
                        + dataServerSocket.getLocalPort(), e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Closing data server socket");
            }
            try {
                // getLocalPort still returns the bound port after close, so the rule lookup and
                // the usedPorts removal below use the right number.
                dataServerSocket.close();
            } catch (IOException ioe) {
                logger.warn(null, ioe);
            }

            if (connectedViaDMZ) {
                try {
                    DmzAgent agent = DmzAgentFactory.getInstance().getAgent();
                    ForwardingRule rule = null;
            ActiveForwardingRules activeRules = ActiveForwardingRules.getInstance();
            // cycle through all the active rules to find the one for this port
            for (Iterator<ForwardingRule> itr = activeRules.getRulesCopy().iterator(); itr.hasNext();) {
                ForwardingRule currentRule = itr.next();
                    if (currentRule.getFromPort() == dataServerSocket.getLocalPort()) {
                            rule = currentRule;
                        break;
                    }
                    }
                    if (rule != null) {
                        agent.cancelForwarding(rule, true);
                    }
                } catch (Exception e) {
                logger.error(
                        "Could not cancel forwarded active FTP port "
                            + dataServerSocket.getLocalPort(), e);
                }
            }
        usedPorts.remove(dataServerSocket.getLocalPort());
        dataServerSocket = null;
    }
    }

    /**
     * Gives back the port of a constructor that failed to set up its server socket: through
     * closeServerSocket once the socket exists, else directly.
     */
    private void releasePort(int port) {
        // A non-null socket means the bind worked but a later setting failed, so closeServerSocket
        // handles the whole release.
        if (dataServerSocket != null) {
            closeServerSocket();
            return;
        }
        // Port 0 is never added to usedPorts, so there is nothing to give back.
        if (port <= 0) {
            return;
        }
        synchronized (usedPorts) {
            try {
                PortDataConnectionSingleton.getInstance().removePort(port, host);
            } catch (Exception e) {
                logger.warn("Unable to remove port from active port list: " + port, e);
            }
            usedPorts.remove(port);
        }
    }

    /**
     * Probes a port by binding it on all local addresses and closing it again at once; a bind
     * failure of any kind counts as in use. Zero counts as free, negative as not.
     */
    private boolean checkPortUnbound(int port) {
        if (port == 0) {
            // Ask OS for an ephemoral port with each request.
            return true;
        }
        if (port < 0) {
            return false;
        }
        ServerSocket ss = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            return true;
        } catch (IOException ignore) {
            return false;
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Turns a setting such as "5000-5002,6000" into 5000, 5001, 5002, 6000 in first-seen order
     * without duplicates, then drops any port in exceptionList. Items split on comma or semicolon;
     * a range missing its start begins at 1 and one missing its end runs to 65535, so "-3" gives
     * 1, 2, 3. Null or blank gives an empty array; a non-numeric item throws
     * NumberFormatException, an out-of-range one IllegalArgumentException.
     */
    public static int[] parse(final String portsString,
    		ArrayList<Integer> exceptionList) {
        List<Integer> activePortsList = new ArrayList<Integer>();
        if (portsString == null || portsString.trim().length() == 0) {
            return new int[0];
        }

        boolean inRange = false;
        Integer lastPort = 1;
        StringTokenizer st = new StringTokenizer(portsString, ",;-", true);
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (",".equals(token) || ";".equals(token)) {
                if (inRange) {
                    fillRange(activePortsList, lastPort, MAX_PORT);
                }
                // Each new item starts with lastPort at 1, the start used by an open range like
                // "-3".
                lastPort = 1;
                inRange = false;
                continue;
            }
            if ("-".equals(token)) {
                inRange = true;
                continue;
            }
            if (token.length() != 0) {
                Integer port = Integer.valueOf(token);
                verifyPort(port);

                if (inRange) {
                    // Ends the range at this port; if it is below lastPort, as in "10-5",
                    // fillRange adds nothing and only 10 and 5 are kept.
                    fillRange(activePortsList, lastPort, port);
                    inRange = false;
                }
                addPort(activePortsList, port);
                lastPort = port;
            }
        }

        if (inRange) {
            fillRange(activePortsList, lastPort, MAX_PORT);
        }

        if (exceptionList != null) {
            for (Integer p : exceptionList) {
                // p is an Integer, so remove(Object) drops that port value rather than the element
                // at that index.
                activePortsList.remove(p);
            }
        }

        int[] activePorts = new int[activePortsList.size()];
        Iterator<Integer> iter = activePortsList.iterator();
        int counter = 0;
        while (iter.hasNext()) {
            Integer port = iter.next();
            activePorts[counter] = port.intValue();
            counter++;
        }

        return activePorts;
    }

    private static void fillRange(List<Integer> activePortsList, Integer beginPort,
            Integer endPort) {
        // Each addPort scans the whole list, so filling a wide range such as "1-65535" takes time
        // growing with the square of its size.
        for (int i = beginPort.intValue(); i <= endPort.intValue(); i++) {
            addPort(activePortsList, Integer.valueOf(i));
        }
    }

    private static void addPort(List<Integer> activePortsList, Integer rangePort) {
        if (!activePortsList.contains(rangePort)) {
            activePortsList.add(rangePort);
        }
    }

    /**
     * Accepts 0 through 65535; 0 passes here, though only a whole setting of "0" gets special
     * handling in findActivePort.
     */
    private static void verifyPort(int port) {
        if (port < 0) {
            throw new IllegalArgumentException("Port can not be negative: "
                    + port);
        } else if (port > MAX_PORT) {
            throw new IllegalArgumentException("Port too large: " + port);
        }
    }

}
