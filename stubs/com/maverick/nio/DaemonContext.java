// SSH replacement (no registry serves the original library): the addresses a Daemon listens on, each with its SshContext.
package com.maverick.nio;

import com.maverick.sshd.SshContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps listeners in insertion order; adding the same address and port again replaces its context.
 */
public class DaemonContext {

    private final Daemon daemon;
    private final Map<InetSocketAddress, SshContext> listeners = new LinkedHashMap<InetSocketAddress, SshContext>();

    public DaemonContext(Daemon daemon) {
        this.daemon = daemon;
    }

    public void addListeningInterface(String address, int port, SshContext context) {
        listeners.put(new InetSocketAddress(address, port), context);
    }

    public void addListeningInterface(InetAddress address, int port, SshContext context) {
        listeners.put(new InetSocketAddress(address, port), context);
    }

    Map<InetSocketAddress, SshContext> getListeners() {
        return listeners;
    }

    public Daemon getDaemon() {
        return daemon;
    }
}
