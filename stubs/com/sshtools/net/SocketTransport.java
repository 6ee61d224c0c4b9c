// SSH replacement (no registry serves the original library): the TCP socket an SSH connection runs over. The connector reads its remote address and
// lets Apache MINA SSHD open the SSH connection to it.
package com.sshtools.net;

import java.io.IOException;
import java.net.Socket;

public class SocketTransport extends Socket {

    public SocketTransport() {
    }

    public SocketTransport(String host, int port) throws IOException {
        super(host, port);
    }
}
