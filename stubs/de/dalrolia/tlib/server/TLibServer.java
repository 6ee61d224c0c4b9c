// Stand-in for the line library's X.25/ISDN call server (no X.25 router or ISDN/CAPI device here). It answers X.25
// calls carried over TCP with RFC 1613 framing (see TLibSocket): for X.25 on the X.25-over-TCP server IP and port,
// for ISDN on the link's CAPI host and port. Calls to another X.121 address or MSN than the listen address are cleared.
package de.dalrolia.tlib.server;

import de.dalrolia.lib.tlib.IsdnListenInfo;
import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.lib.tlib.X25ListenInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TLibServer {

    private final String bindHost;
    private final int port;
    private final String listenAddress;
    private final int packetSize;
    private ServerSocket serverSocket;

    public TLibServer(X25ListenInfo info, String snmpCommunityPassword, int snmpPort, String syslogTableId) {
        this(info.getX25OvertcpServerIp(), info.getPort(), info.getX121Address(), info.getX25ps());
    }

    public TLibServer(IsdnListenInfo info) {
        this(info.getBrickHost(), parse(info.getBrickPort()), info.getServerMsn(), parse(info.getL3ps()));
    }

    private TLibServer(String bindHost, int port, String listenAddress, int packetSize) {
        this.bindHost = bindHost;
        this.port = port;
        this.listenAddress = listenAddress == null ? "" : listenAddress.replaceAll("\\D", "");
        this.packetSize = packetSize;
    }

    private static int parse(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void init() throws TlibException {
        if (port <= 0 || port > 65535) {
            throw new TlibException(3, "Invalid listen port " + port);
        }
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(bindHost == null || bindHost.trim().isEmpty()
                    ? new InetSocketAddress(port) : new InetSocketAddress(bindHost.trim(), port));
        } catch (IOException e) {
            throw new TlibException(4, "Unable to listen on " + bindHost + ":" + port + ": " + e.getMessage());
        }
    }

    /** Waits for the next call to the listen address and connects it. */
    public Socket accept() throws IOException {
        if (serverSocket == null) {
            throw new IOException("Transport library not initialized");
        }
        while (true) {
            Socket s = serverSocket.accept();
            TLibSocket call = null;
            try {
                s.setSoTimeout(30000);
                call = new TLibSocket(s, packetSize);
                byte[] request = call.readFrame();
                if ((request[2] & 0xFF) != TLibSocket.CALL_REQUEST) {
                    throw new IOException("Call request expected");
                }
                String called = TLibSocket.calledAddress(request);
                if (!listenAddress.isEmpty() && !called.startsWith(listenAddress)) {
                    call.close();
                    continue;
                }
                call.writeFrame(new byte[] {0x10, 0x01, (byte) TLibSocket.CALL_CONNECTED});
                s.setSoTimeout(0);
                return call;
            } catch (IOException | RuntimeException e) {
                s.close();
                throw new IOException("Inbound call setup failed", e);
            }
        }
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
