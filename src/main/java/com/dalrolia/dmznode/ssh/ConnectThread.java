/*
 * Background loop that keeps one DMZ node connection alive. Each cycle sleeps, then either probes
 * an idle tunnel or reconnects a dropped one, and resends the active forwarding rules after each
 * success. A probe opens a separate test connection and forces a key exchange on the live tunnel.
 * An interrupt cuts the sleep short, and the stop flag, read under the same lock that sets it,
 * decides whether the thread ends.
 */
package com.dalrolia.dmznode.ssh;

import com.dalrolia.dmznode.DmzConstants;

import org.apache.log4j.Logger;

public class ConnectThread extends Thread {
    private static final String CLASS_NAME = "ConnectThread";
    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode." + "ssh." + CLASS_NAME);
    private DmzNodeConnection cxn;
    private boolean pleaseStop;

    ConnectThread(DmzNodeConnection cxn)
    {
        super("ConnectThread: " + cxn.getDmzNode());
        this.cxn = cxn;
    }

    /**
     * Sets the flag before interrupting so the woken loop sees it and returns instead of running
     * another cycle.
     */
    synchronized void pleaseStop()
    {
        pleaseStop = true;
        interrupt();
    }

    private synchronized boolean isPleaseStop()
    {
        return pleaseStop;
    }

    @Override
    public void run() {
        while (true)
        {
            try {
                // An interrupt that arrives outside the sleep leaves the thread's interrupt flag
                // set, so the next sleep throws at once and the stop flag is checked then.
                sleep(DmzConstants.PERIODIC_CONNECT_MILLIS);
            } catch (InterruptedException e) {
                if (isPleaseStop()) {
                    logger.debug("Stopping " + this);
                    return;
                }
                if (logger.isDebugEnabled())
                    logger.debug("" + this + " explicitly awakened");
            }

            // A busy tunnel is left alone; only an idle one is probed. A failed probe drops the
            // tunnel, so the reconnect below runs in the same cycle.
            if (cxn.isSocketConnected()) {
                if (!cxn.isIdle())
                    continue;

                // Test the connection with a new connect request and perform a forced key exchange on the active
                // tunnel to verify the SSH connectivity status.
                if (testConnection() && forceKeyExchange()) {
                    // Resend active forwarding rules on this connection
                    SshAgent.getInstance().sendActiveForwardingRules(cxn);
                    continue;
                }
                cxn.disconnect(false, false);
            }

            // Auto-reconnect when we are not connected
            if (cxn.connect(true).isConnectedAndTrusted()) {
                // Re-request all active forwarding rules to ensure canonical state
                SshAgent.getInstance().sendActiveForwardingRules(cxn);
            }
        }
    }

    /**
     * Uses a throwaway connection to the same node, so the live tunnel and its forwarding are
     * untouched; only the status is kept.
     */
    private boolean testConnection() {
        DmzNodeConnection testCxn = new DmzNodeConnection(cxn.getDmzNode());
        ConnectResult connectResult = testCxn.connect(false);
        testCxn.disconnect(false, false);
        return connectResult.isConnectedAndTrusted();
    }

    /**
     * Any failure, Errors included, comes back as false, so run() tears the tunnel down.
     */
    private boolean forceKeyExchange() {
        try {
            if (logger.isDebugEnabled())
                logger.debug("Running periodic forced SSH key exchange for " + cxn.getDmzNode());
            cxn.forceKeyExchange();
        }
        catch (Throwable t)
        {
            logger.warn("Periodic key exchange failed for " + cxn.getDmzNode() + "; error=" + t);
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return getName();
    }
}
