// SSH replacement (no registry serves the original library): an SSH server: the subclass configures it, and each listening interface runs as an Apache
// MINA SSHD server built by its SshContext.
package com.maverick.nio;

import com.maverick.sshd.SshContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.sshd.server.SshServer;

public abstract class Daemon {

    private static final Logger logger = Logger.getLogger(Daemon.class);

    private final List<SshServer> servers = new ArrayList<SshServer>();

    protected abstract void configure(DaemonContext context) throws IOException;

    public static String getVersion() {
        return "Apache MINA SSHD " + SshServer.class.getPackage().getImplementationVersion();
    }

    public static String getReleaseDate() {
        return "";
    }

    /** Configures the daemon and starts listening; false when a listener cannot start. */
    public synchronized boolean startup() throws IOException {
        DaemonContext context = new DaemonContext(this);
        configure(context);
        try {
            for (Map.Entry<InetSocketAddress, SshContext> e : context.getListeners().entrySet()) {
                SshServer server = e.getValue().createServer(e.getKey());
                servers.add(server);
                server.start();
            }
            return true;
        } catch (IOException e) {
            logger.error("Unable to start the SSH server", e);
            shutdown();
            return false;
        }
    }

    public synchronized void shutdown() {
        for (SshServer server : servers) {
            try {
                server.stop(true);
            } catch (IOException e) {
                logger.warn("Error stopping the SSH server", e);
            }
        }
        servers.clear();
    }
}
