// SSH replacement (no registry serves the original library): told when port forwardings start and stop.
package com.sshtools.net;

import com.maverick.ssh.SshTunnel;

public interface ForwardingClientListener {

    int LOCAL_FORWARDING = 1;
    int REMOTE_FORWARDING = 2;

    void forwardingStarted(int type, String key, String host, int port);

    void forwardingStopped(int type, String key, String host, int port);

    void channelFailure(int type, String key, String host, int port, boolean isConnected, Throwable cause);

    void channelOpened(int type, String key, SshTunnel tunnel);

    void channelClosed(int type, String key, SshTunnel tunnel);
}
