/*
 * Owns one SSH session to a DMZ node and the port forwarding carried over it. go() connects once,
 * then hands reconnection to a ConnectThread; connect() builds and authenticates the session, and
 * disconnect() tears down forwarding before the client. The forwarding client is created lazily on
 * the live session and discarded on every disconnect, so after a reconnect the next forwarding
 * call binds a new one to the new session. Session fields and the last ConnectResult are replaced
 * under this object's lock, and connect failures are recorded as a status rather than thrown.
 */
package com.dalrolia.dmznode.ssh;

import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzConstants;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNode;
import com.dalrolia.dmznode.ForwardingRule;
import com.dalrolia.dmznode.ssh.maverick.SshBannerDisplayHandler;
import com.dalrolia.dmznode.ssh.maverick.SshForwardingListener;
import com.dalrolia.dmznode.ssh.maverick.SshHostKeyVerification;
import com.dalrolia.dmznode.ssh.maverick.SshKeyAuth;
import com.maverick.ssh.SshAuthentication;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.ForwardingClient;
import com.sshtools.net.SocketTransport;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * WARNING FindBugs reports inconsistent synchronization in this class. Some fields are tested before use because a
 * connection may be reset by another thread at an unexpected time.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "See WARNING above")
public class DmzNodeConnection {
    private static final String CLASS_NAME = "DmzNodeConnection";
    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode." + "ssh." + CLASS_NAME);

    private DmzNode dmzNode;
    private Ssh2Client ssh2Client;
    private ConnectThread connectThread;
    private InetAddress inetAddr;
    private ForwardingClient fwdClient;
    private SshForwardingListener fwdListener;
    /**
     * Replaced, never mutated, by setConnectResult.
     */
    private ConnectResult connectResult = new ConnectResult();
    /**
     * Created fresh on each successful connect and cleared on disconnect. It is handed to the
     * forwarding listener, and forceKeyExchange restamps it.
     */
    private ConnectionActivity connectionActity;
    /**
     * Time and text of the last connect error logged at error level, used by connectError to
     * suppress repeats. The stamp starts at zero, so the first error always logs.
     */
    private long connectErrorStamp;
    private String lastConnectMsg;

    /**
     * Equality follows the node alone, so two connections to the same node are equal whatever
     * their session state.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DmzNodeConnection that = (DmzNodeConnection) o;

        return dmzNode != null ? dmzNode.equals(that.dmzNode) : that.dmzNode == null;
    }

    @Override
    public int hashCode() {
        return dmzNode != null ? dmzNode.hashCode() : 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(CLASS_NAME);
        sb.append("; ");
        sb.append(dmzNode);
        return sb.toString();
    }

    DmzNodeConnection(DmzNode dmzNode) {
        this.dmzNode = dmzNode;
    }

    /**
     * Connects synchronously first, so the caller gets one attempt before the background loop
     * starts; the loop's first check comes only after its first sleep.
     */
    void go() {
        connect(true);
        connectThread = new ConnectThread(this);
        connectThread.start();
    }

    DmzNode getDmzNode() {
        return dmzNode;
    }

    /**
     * Clearing fwdClient while the socket is down makes the next call after a reconnect build a
     * ForwardingClient on the new ssh2Client instead of reusing one bound to the old session.
     */
    private synchronized boolean initForwardingClient()
    {
        if (!isSocketConnected()) {
            logger.debug("Could not initialize forwarding client because SSH client is not connected");
            fwdClient = null;
            return false;
        }

        if (fwdClient == null) {
            fwdClient = new ForwardingClient(ssh2Client);
            fwdListener = new SshForwardingListener(connectionActity);
            fwdClient.addListener(fwdListener);
        }
        return true;
    }

    /**
     * Returns true when the rule was sent or is already active. It returns false if the session is
     * down, the key isn't trusted, the server refuses or a call throws. Checks run in order
     * (client, duplicate, trust), so an existing forwarding counts as success before trust is
     * looked at.
     */
    boolean requestRemoteForwarding(ForwardingRule rule, boolean logInfoMsg) {
        rule = copyIfFromHostEmpty(rule);
        try {
            if (!initForwardingClient()) {
                logger.error("Not sending " + rule + " to " + dmzNode + " because forwarding client isn't initialized");
                return false;
            }

            if (fwdClient.hasRemoteForwarding(rule.getFromHost(), rule.getFromPort())) {
                logger.debug("Not sending " + rule + " to " + dmzNode + " because it already exists");
                return true;
            }

            if (!getConnectResult().isConnectedAndTrusted())
            {
                logger.debug("Not sending " + rule + " to " + dmzNode + " because its key is not trusted");
                return false;
            }

            if (logger.isDebugEnabled())
                logger.debug("Sending " + rule + " to " + dmzNode);
            boolean success = fwdClient.requestRemoteForwarding(rule.getFromHost(), rule.getFromPort(),
                    rule.getToHost(), rule.getToPort());
            if (success) {
                // logInfoMsg forces the info message; with debug enabled it is logged at info
                // level too.
                if (logInfoMsg || logger.isDebugEnabled())
                    logger.info("Sent " + rule + " to " + dmzNode);
                return true;
            }
            logger.error("Error sending " + rule + " to " + dmzNode + ". Ensure port " + rule.getFromPort() + " is not in use on the DMZ node. "
                    + "If using OpenSSH, ensure the following are specified in /etc/sshd_config: AllowTcpForwarding yes, "
                    + "GatewayPorts yes, ClientAliveInterval 20, ClientAliveCountMax 3. If forwarding was previously "
                    + "working, the condition may clear automatically if the connection to the DMZ was temporarily interrupted.");
        } catch (Exception e) {
            logger.error("Error sending " + rule + " to " + dmzNode, e);
        }
        return false;
    }

    /**
     * Returns without a word when there is no live session or forwarding client to send the cancel
     * on.
     */
    void cancelRemoteForwarding(ForwardingRule rule, boolean logInfoMsg) {
        if (!isSocketConnected() || fwdClient == null)
            return;
        // Applies the same host substitution as requestRemoteForwarding, so the cancel names the
        // host the request used.
        rule = copyIfFromHostEmpty(rule);
        if (logger.isDebugEnabled())
            logger.debug("Sending cancel " + rule + " to " + dmzNode);
        try {
            fwdClient.cancelRemoteForwarding(rule.getFromHost(), rule.getFromPort());

            if (logInfoMsg || logger.isDebugEnabled())
                logger.info("Sent cancel " + rule + " to " + dmzNode);
        } catch (Exception e) {
            logger.error("Error sending cancel " + rule + " to " + dmzNode, e);
        }
    }

    /**
     * A rule with no fromHost is bound to the node's external host; for example, (null, 8443, h,
     * 443) becomes (externalHost, 8443, h, 443). Any other rule comes back as the same object.
     */
    public ForwardingRule copyIfFromHostEmpty(ForwardingRule rule) {
        return rule.getFromHost() == null ?
                new ForwardingRule(dmzNode.getExternalHost(), rule.getFromPort(), rule.getToHost(), rule.getToPort()) :
                rule;
    }

    /**
     * The cancel is sent only while the socket is up. Either way the listener is removed and the
     * forwarding fields are cleared, so a later initForwardingClient starts fresh.
     */
    private void cancelAllForwarding(boolean sendCancel) {
        if (fwdClient == null)
            return;
        if (sendCancel && isSocketConnected()) {
            try {
                logger.debug("Canceling all remote forwarding for " + this);
                fwdClient.cancelAllRemoteForwarding(true);
            } catch (Exception e) {
                logger.error("Error canceling all forwarding for " + this + "; " + e);
            }
        }
        fwdClient.removeListener(fwdListener);
        nullifyFwdVars();
    }

    private synchronized void nullifyFwdVars()
    {
        fwdListener = null;
        fwdClient = null;
    }

    // Returns fromPort (or the random port) on success; -1 on failure
    int startLocalForwarding(ForwardingRule rule, boolean logInfoMsg) {
        // A fromPort of -1 asks for a port chosen by the library; that chosen port, not -1, is
        // what gets returned.
        boolean isRandom = rule.getFromPort() == -1;
        try {
            if (!initForwardingClient()) {
                logger.error("Not starting local " + rule + " for " + dmzNode + " because forwarding client isn't initialized");
                return -1;
            }

            // Random forwarding listeners cannot be checked here
            if (!isRandom && fwdClient.hasLocalForwarding(rule.getFromHost(), rule.getFromPort()))
            {
                if (logger.isDebugEnabled())
                    logger.debug("Not starting local " + rule + " for " + dmzNode + " because it already exists");
                return rule.getFromPort();
            }

            // Don't attempt to do local forwarding until the server key is known
            if (dmzNode.getEncodedHostPublicKey() == null)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Not starting local " + rule + " for " + dmzNode + " because server key has not been verified");
                return -1;
            }

            if (logger.isDebugEnabled())
                logger.debug("Starting " + (isRandom ? "random " : "") + "local " + rule + " for " + dmzNode);
            if (isRandom)
            {
                // Passes AGENT_MAX_FAILED_RANDOM_PORTS to the library with the target; callers
                // must use the returned port.
                int randomPort = fwdClient.startLocalForwardingOnRandomPort(rule.getFromHost(), DmzConstants.AGENT_MAX_FAILED_RANDOM_PORTS, rule.getToHost(), rule.getToPort());

                if (logInfoMsg || logger.isDebugEnabled())
                    logger.info("Started random local " + rule + " for " + dmzNode + "; random fromPort=" + randomPort);
                return randomPort;
            }

            // Any exception from the library lands in the catch below, which returns -1.
            fwdClient.startLocalForwarding(rule.getFromHost(), rule.getFromPort(), rule.getToHost(), rule.getToPort());
            if (logInfoMsg || logger.isDebugEnabled())
                logger.info("Started local " + rule + " for " + dmzNode);
            return rule.getFromPort();
        } catch (Exception e) {
            logger.error("Error starting local " + rule + " for " + dmzNode, e);
            return -1;
        }
    }

    /**
     * Unlike the remote variants, this does not fill in a missing fromHost, so the rule must match
     * what startLocalForwarding was given.
     */
    void stopLocalForwarding(ForwardingRule rule, boolean logInfoMsg)
    {
        if (!isSocketConnected() || fwdClient == null)
            return;
        if (logger.isDebugEnabled())
            logger.debug("Sending stop local " + rule + " to " + dmzNode);
        try
        {
            fwdClient.stopLocalForwarding(rule.getFromHost(), rule.getFromPort(), true);
            if (logInfoMsg || logger.isDebugEnabled())
                logger.info("Sent stop local " + rule + " to " + dmzNode);
        }
        catch (Exception e)
        {
            logger.error("Error sending stop local " + rule + " to " + dmzNode, e);
        }
    }

    /**
     * Does nothing when no client is stored. Forwarding is cancelled before the client disconnects
     * so the cancel can still go over the session. Only Errors from disconnect are caught and
     * logged.
     */
    void disconnect(boolean logInfoMsg, boolean sendCancel) {
        if (ssh2Client == null)
            return;

        if (logInfoMsg || logger.isDebugEnabled())
            logger.info("Disconnecting from " + dmzNode);
        cancelAllForwarding(sendCancel);
        try {
            ssh2Client.disconnect();
        } catch (Error e) {
            logger.debug("Could not disconnect from SSH client (may already be disconnected); " + dmzNode);
        }
        nullifyConnectVars();
    }

    /**
     * After this, connectionActity is null, so isIdle needs a connected session; ConnectThread
     * checks isSocketConnected first.
     */
    private synchronized void nullifyConnectVars()
    {
        ssh2Client = null;
        inetAddr = null;
        connectionActity = null;
    }

    /**
     * Stops the background loop before disconnecting so it can't bring the session back
     * afterwards.
     */
    synchronized void dieForever() {
        if (connectThread != null)
            connectThread.pleaseStop();
        connectThread = null;
        disconnect(true, false);
    }

    /**
     * Wakes the loop for an immediate cycle; pleaseStop is not set, so the interrupt only skips
     * the rest of the sleep.
     */
    synchronized void connectAsync()
    {
        if (connectThread == null)
        {
            logger.warn("connectAsync() requested but connect thread is not running");
            return;
        }
        connectThread.interrupt();
    }

    /**
     * Doesn't throw for connection problems. Each failure disconnects any leftover state, logs
     * through connectError and returns a ConnectResult that also becomes this connection's current
     * result.
     */
    ConnectResult connect(boolean logMsg)
    {
        // An existing session returns its stored result rather than opening a second one.
        if (isSocketConnected()) {
            logger.warn("connect() called on a connection that is already connected: " + dmzNode);
            return getConnectResult();
        }

        if (logger.isDebugEnabled() || logMsg)
            logger.debug("Connecting to " + dmzNode + " as user: " + "dmznode");

        SocketTransport sockTransport;
        SshClient client;
        try {
            // Test the raw socket connect with a timeout before the SSH connect
            testRawConnect();

            sockTransport = new SocketTransport(dmzNode.getInternalHost(), dmzNode.getInternalPort());

            SshConnector con = SshConnector.getInstance();
            con.setSupportedVersions(SshConnector.SSH2);
            // Verification is built from the stored encoded key, which may be null before a key is
            // known; the reason check below uses that null to choose NEED_SERVER_KEY.
            con.setKnownHosts(new SshHostKeyVerification(dmzNode.getEncodedHostPublicKey()));
            Ssh2Context context = con.getContext(SshConnector.SSH2);
            context.setBannerDisplay(new SshBannerDisplayHandler());

            client = con.connect(sockTransport, DmzConfig.getInstance().getU(), true);
        } catch (ConnectException e)
        {
            // The raw test's port refusal lands here, so a node whose SSH server isn't up yet
            // reports CONNECTING.
            connectError("Error connecting to " + dmzNode + "; " + e + " -- may be normal if you have not yet exported and started your DMZ node (or SSH server)");
            return setConnectResult(ConnectResult.Status.CONNECTING, e.toString());
        } catch (SshException e)
        {
            connectError("Error connecting to " + dmzNode + "; reason=" + e.getReason() + "; " + e);
            ConnectResult.Status status;
            // Reasons 8 and 9 give NEED_SERVER_KEY when no key is stored and SERVER_KEY_UNTRUSTED
            // otherwise; every other reason gives SSH_ERROR.
            if (e.getReason() == 9 || e.getReason() == 8)
                status = dmzNode.getEncodedHostPublicKey() == null ? ConnectResult.Status.NEED_SERVER_KEY : ConnectResult.Status.SERVER_KEY_UNTRUSTED;
            else
                status = ConnectResult.Status.SSH_ERROR;
            return setConnectResult(status, e.toString());
        } catch (Exception e)
        {
            // Also catches a raw-connect timeout such as SocketTimeoutException, which is not a
            // ConnectException and so yields GENERAL_ERROR.
            connectError("Error connecting to " + dmzNode + "; " + e);
            return setConnectResult(ConnectResult.Status.GENERAL_ERROR, e.toString());
        }

        if (!(client instanceof Ssh2Client))  // SSH1 is not supported
        {
            String msg = "Unexpected SshClient instance returned by Sshconnector.connect(): " + client;
            connectError(msg);
            return setConnectResult(ConnectResult.Status.SSH_ERROR, msg);
        }

        // Authenticate at the SSH protocol level
        try {
            authenticate((Ssh2Client) client);
        } catch (Exception e)
        {
            // The client is not yet stored in ssh2Client, so disconnect() wouldn't reach it; it is
            // closed directly.
            client.disconnect();
            connectError("Authentication error connecting to " + dmzNode + " -- see instructions in README_externalSsh.txt; " + e);
            return setConnectResult(ConnectResult.Status.CLIENT_CREDENTIALS_REJECTED, e.toString());
        }

        // Stored only after authentication succeeds, so isSocketConnected stays false for a
        // session that never authenticated; this also starts a fresh idle timer.
        setSsh2Client((Ssh2Client) client, sockTransport.getInetAddress());
        if (logMsg || logger.isDebugEnabled())
            logConnectMsg();
        return setConnectResult(ConnectResult.Status.RUNNING, null);
    }

    /**
     * Opens and closes a plain socket bounded by CONNECT_TIMEOUT_MILLIS, so an unreachable node
     * fails within that time before any SSH transport is built.
     */
    private void testRawConnect() throws IOException
    {
        SocketAddress socketAddr = new InetSocketAddress(dmzNode.getInternalHost(), dmzNode.getInternalPort());
        if (logger.isDebugEnabled())
            logger.debug("Performing test connection to " + socketAddr + " with timeout=" + DmzConstants.CONNECT_TIMEOUT_MILLIS + "ms");
        Socket socket = new Socket();
        socket.connect(socketAddr, DmzConstants.CONNECT_TIMEOUT_MILLIS);
        socket.close();
    }

    private synchronized void setSsh2Client(Ssh2Client ssh2Client, InetAddress inetAddr)
    {
        connectionActity = new ConnectionActivity();
        this.ssh2Client = ssh2Client;
        this.inetAddr = inetAddr;
    }

    /**
     * The disconnect first clears any partial session. Outside debug, a message is logged when it
     * differs from the last one or more than DMZ_NODE_CONNECT_ERROR_MILLIS has passed. For
     * example, the same refusal every cycle logs once per interval, while a new message logs at
     * once and restarts the interval.
     */
    private void connectError(String msg)
    {
        disconnect(false, false);
        if (logger.isDebugEnabled())
            logger.debug(msg);
        else
        {
            // Log a repeated message at most once every ten minutes
            long nowStamp = System.currentTimeMillis();
             if (nowStamp - connectErrorStamp > DmzConstants.DMZ_NODE_CONNECT_ERROR_MILLIS ||
                    !msg.equals(lastConnectMsg))
             {
                logger.error(msg);
                this.connectErrorStamp = nowStamp;
                this.lastConnectMsg = msg;
            }
        }
    }

    /**
     * Still logs the connection when no server key is stored, adding a note that the key must be
     * supplied.
     */
    private void logConnectMsg()
    {
        StringBuilder sb = new StringBuilder("Connected to " + dmzNode);
        if (dmzNode.getEncodedHostPublicKey() == null)
            sb.append("; need server key -- check DMZ nodes on System management page");
        logger.info(sb.toString());
    }

    /**
     * Only COMPLETE returns normally. FAILED, further authentication, cancellation and any other
     * code throw DmzException, which connect() maps to CLIENT_CREDENTIALS_REJECTED.
     */
    private void authenticate(Ssh2Client ssh2Client) throws DmzException, SshException
    {
        if (logger.isDebugEnabled())
            logger.debug("DMZ node agent SSH user \"dmznode\" authenticating to DMZ node");
        int authRsp = ssh2Client.authenticate(SshKeyAuth.getInstance().get());
        switch (authRsp)
        {
            case SshAuthentication.COMPLETE: // 1
                if (logger.isDebugEnabled())
                    logger.debug("DMZ node agent successfully authenticated to " + dmzNode);
                return;

            case SshAuthentication.FAILED: // 2
                throw new DmzException("DMZ node agent failed to authenticate to " + dmzNode);

            case SshAuthentication.FURTHER_AUTHENTICATION_REQUIRED: // 3
                throw new DmzException("DMZ node agent asked for additional authentication (beyond password) for " + dmzNode);

            case SshAuthentication.CANCELLED: // 4
                throw new DmzException("DMZ node agent authentication canceled for " + dmzNode);
        }
        throw new DmzException("DMZ node agent received unexpected authententication response " + authRsp + " from " + dmzNode);
    }

    /**
     * Needs both a stored client and the library reporting it connected, so a dropped session
     * reads as not connected even before disconnect clears it.
     */
    synchronized boolean isSocketConnected() {
        return ssh2Client != null && ssh2Client.isConnected();
    }

    // Synchronized to keep connectResult consistent with other synchronized methods
    synchronized ConnectResult setConnectResult(ConnectResult.Status status, String errMsg) {
        // A new object each time, so a result already handed to a caller never changes under it.
        connectResult = new ConnectResult(status, errMsg);
        return connectResult;
    }

    synchronized ConnectResult getConnectResult() {
        return connectResult;
    }

    public synchronized InetAddress getInetAddr() {
        return inetAddr;
    }

    /**
     * Copies the client and activity under the lock, then runs the exchange outside it so a slow
     * exchange doesn't block other synchronized methods. The restamp then keeps the tunnel from
     * counting as idle for another threshold period. Without a session it returns quietly, which
     * ConnectThread counts as success.
     */
    void forceKeyExchange() throws SshException {
        Ssh2Client client;
        ConnectionActivity activity;
        synchronized (this) {
            if (!isSocketConnected())
                return;
            client = ssh2Client;
            activity = connectionActity;
        }
        client.forceKeyExchange();
        activity.setStamp();
    }

    /**
     * Needs a live session, since connectionActity is null after disconnect.
     */
    synchronized boolean isIdle() {
        boolean isIdle = connectionActity.isIdle();
        if (isIdle && logger.isDebugEnabled())
            logger.debug("SSH tunnel has been idle for at least " + 60000 + " millis; ");
        return isIdle;
    }
}
