// SSH replacement (no registry serves the original library): a TCP forwarding channel the server is asked to open.
package com.maverick.sshd;

public class ForwardingChannel extends Channel {

    private final String host;
    private final int port;

    public ForwardingChannel(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public void onChannelClosing() {
    }

    protected void onChannelClosed() {
    }
}
