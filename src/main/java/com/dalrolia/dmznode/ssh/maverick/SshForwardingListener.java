/*
 * Receives forwarding events from the SSH library and logs each one at debug level through
 * logForwardingEvent. Channel opens and closes also call setStamp on the ConnectionActivity given
 * at construction. Forwarding start, stop and failure do not update that stamp.
 */
package com.dalrolia.dmznode.ssh.maverick;

import com.dalrolia.dmznode.ssh.ConnectionActivity;
import com.maverick.ssh.SshTunnel;
import com.sshtools.net.ForwardingClientListener;

import org.apache.log4j.Logger;

/**
 * Callback whenever SSH forwarding is started or stopped, or a forwarding channel
 * is opened, closed or fails.
 *
 */
public class SshForwardingListener implements ForwardingClientListener {

    private static final Logger logger = Logger.getLogger(SshForwardingListener.class.getName());
    
    ConnectionActivity connectionActivity;
    
    /**
     * connectionActivity must be non-null by the time channels open or close, since those
     * callbacks call setStamp on it without a check.
     */
    public SshForwardingListener(ConnectionActivity connectionActivity) {
        this.connectionActivity = connectionActivity;
    }
    
    public void forwardingStarted(int forwardingType, String bindAddress, String forwardingHost, int forwardingPort) {
        logForwardingEvent("Forwarding started", forwardingType, bindAddress, forwardingHost, forwardingPort);
    }

    public void forwardingStopped(int forwardingType, String bindAddress, String forwardingHost, int forwardingPort) {
        logForwardingEvent("Forwarding stopped", forwardingType, bindAddress, forwardingHost, forwardingPort);
    }

    /**
     * The failure cause and the isLocal flag are not logged; only the forwarding details are.
     */
    public void channelFailure(int forwardingType, String bindAddress, String forwardingHost, int forwardingPort, boolean isLocal, Throwable cause) {
        logForwardingEvent("Forwarding channel failure", forwardingType, bindAddress, forwardingHost, forwardingPort);
    }

    public void channelOpened(int forwardingType, String bindAddress, SshTunnel tunnel) {
        // Passing a null host and port -1 makes logForwardingEvent leave out both fields, because
        // these tunnel events supply no host or port here.
        logForwardingEvent("Forwarding channel opened", forwardingType, bindAddress, null, -1);
        connectionActivity.setStamp();
    }

    public void channelClosed(int forwardingType, String bindAddress, SshTunnel tunnel) {
        logForwardingEvent("Forwarding channel closed", forwardingType, bindAddress, null, -1);
        connectionActivity.setStamp();
    }

    private void logForwardingEvent(String msg, int forwardingType, String bindAddress, String forwardingHost, int forwardingPort) {
        // Returning before the message is built avoids the string work when debug logging is off.
        if (!logger.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(msg);
        sb.append("; type=");
        sb.append(getForwardingType(forwardingType));
        sb.append(", key=");
        sb.append(bindAddress);
        if (forwardingHost != null) {
            sb.append(", host=");
            sb.append(forwardingHost);
        }
        if (forwardingPort != -1) {
            sb.append(", port=");
            sb.append(forwardingPort);
        }
        logger.debug(sb.toString());
    }

    private String getForwardingType(int type) {
        if (type == 2) {
            return "remote";
        } else if (type == 1) {
            return "local";
        } else if (type == 3) {
            return "X11";
        } else {
            // An unrecognised type is printed as its number; for example, type 5 logs as "type=5".
            return Integer.toString(type);
        }
    }

}
