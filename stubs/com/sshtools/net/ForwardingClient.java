// SSH replacement (no registry serves the original library): local and remote TCP port forwarding over an Ssh2Client, handed on to the port forwarding
// of its Apache MINA SSHD session.
package com.sshtools.net;

import com.maverick.ssh.SshException;
import com.maverick.ssh2.Ssh2Client;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

public class ForwardingClient {

    private final Ssh2Client client;
    private final List<ForwardingClientListener> listeners = new CopyOnWriteArrayList<ForwardingClientListener>();
    private final Map<String, SshdSocketAddress> remote = new ConcurrentHashMap<String, SshdSocketAddress>();
    private final Map<String, SshdSocketAddress> local = new ConcurrentHashMap<String, SshdSocketAddress>();

    public ForwardingClient(Ssh2Client client) {
        this.client = client;
    }

    public void addListener(ForwardingClientListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ForwardingClientListener listener) {
        listeners.remove(listener);
    }

    private static String key(String host, int port) {
        return host + ":" + port;
    }

    private ClientSession session() throws SshException {
        if (!client.isConnected()) {
            throw new SshException("Not connected", SshException.CONNECT_FAILED);
        }
        return client.getClientSession();
    }

    public boolean hasRemoteForwarding(String bindHost, int bindPort) {
        return remote.containsKey(key(bindHost, bindPort));
    }

    /** Asks the server to listen on bindHost:bindPort and forward connections to toHost:toPort from here. */
    public boolean requestRemoteForwarding(String bindHost, int bindPort, String toHost, int toPort) throws SshException {
        try {
            SshdSocketAddress bound = session().startRemotePortForwarding(new SshdSocketAddress(bindHost, bindPort),
                new SshdSocketAddress(toHost, toPort));
            if (bound == null) {
                return false;
            }
            remote.put(key(bindHost, bindPort), new SshdSocketAddress(bindHost, bindPort));
            for (ForwardingClientListener l : listeners) {
                l.forwardingStarted(ForwardingClientListener.REMOTE_FORWARDING, key(bindHost, bindPort), toHost, toPort);
            }
            return true;
        } catch (IOException e) {
            throw new SshException("Remote forwarding of " + key(bindHost, bindPort) + " failed: " + e.getMessage(), e);
        }
    }

    public void cancelRemoteForwarding(String bindHost, int bindPort) throws SshException {
        SshdSocketAddress address = remote.remove(key(bindHost, bindPort));
        if (address == null) {
            return;
        }
        try {
            session().stopRemotePortForwarding(address);
        } catch (IOException e) {
            throw new SshException("Cancelling remote forwarding of " + key(bindHost, bindPort) + " failed: " + e.getMessage(), e);
        }
        for (ForwardingClientListener l : listeners) {
            l.forwardingStopped(ForwardingClientListener.REMOTE_FORWARDING, key(bindHost, bindPort), null, 0);
        }
    }

    /**
     * This stub ignores killActiveTunnels, unlike the library, which closes tunnels that are
     * already open when it is true.
     */
    public void cancelAllRemoteForwarding(boolean killActiveTunnels) throws SshException {
        for (SshdSocketAddress a : remote.values()) {
            cancelRemoteForwarding(a.getHostName(), a.getPort());
        }
    }

    public boolean hasLocalForwarding(String bindHost, int bindPort) {
        return local.containsKey(key(bindHost, bindPort));
    }

    /** Listens on bindHost:bindPort here and forwards connections through the server to toHost:toPort. */
    public void startLocalForwarding(String bindHost, int bindPort, String toHost, int toPort) throws SshException {
        startLocal(bindHost, bindPort, toHost, toPort);
    }

    /** As startLocalForwarding on a free port chosen by the system; returns that port. */
    public int startLocalForwardingOnRandomPort(String bindHost, int maxAttempts, String toHost, int toPort) throws SshException {
        // This stub ignores maxAttempts and makes one try, binding port 0 so the system picks a
        // free port, unlike the library, which tries random ports up to maxAttempts times.
        return startLocal(bindHost, 0, toHost, toPort);
    }

    private int startLocal(String bindHost, int bindPort, String toHost, int toPort) throws SshException {
        try {
            SshdSocketAddress bound = session().startLocalPortForwarding(new SshdSocketAddress(bindHost, bindPort),
                new SshdSocketAddress(toHost, toPort));
            local.put(key(bindHost, bound.getPort()), bound);
            for (ForwardingClientListener l : listeners) {
                l.forwardingStarted(ForwardingClientListener.LOCAL_FORWARDING, key(bindHost, bound.getPort()), toHost, toPort);
            }
            return bound.getPort();
        } catch (IOException e) {
            throw new SshException("Local forwarding of " + key(bindHost, bindPort) + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * This stub ignores killActiveTunnels and leaves open tunnels alone, unlike the library, which
     * closes them when it is true.
     */
    public void stopLocalForwarding(String bindHost, int bindPort, boolean killActiveTunnels) throws SshException {
        SshdSocketAddress bound = local.remove(key(bindHost, bindPort));
        if (bound == null) {
            return;
        }
        try {
            session().stopLocalPortForwarding(bound);
        } catch (IOException e) {
            throw new SshException("Stopping local forwarding of " + key(bindHost, bindPort) + " failed: " + e.getMessage(), e);
        }
        for (ForwardingClientListener l : listeners) {
            l.forwardingStopped(ForwardingClientListener.LOCAL_FORWARDING, key(bindHost, bindPort), null, 0);
        }
    }
}
