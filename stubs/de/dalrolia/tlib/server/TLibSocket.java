// Stand-in for the line library's X.25/ISDN call socket (no X.25 router or ISDN/CAPI device here). A call is an
// X.25 virtual call carried over TCP with RFC 1613 framing: X.25 calls go to the router host on the XOT port 1998,
// ISDN calls to the CAPI host and port of the link, where a TLibServer (or an XOT peer) answers. SNMP and syslog
// settings of the router are not used. Each write is sent as one packet sequence and each read returns one packet,
// as the packet-based callers expect.
package de.dalrolia.tlib.server;

import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.lib.tlib.isdn.ISDNCallTabFields;
import de.dalrolia.lib.tlib.x25OverTcp.X25OverTcpCallTabFields;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Unlike java.net.Socket, the streams, timeouts and state here come from a separate line socket,
 * which a connect overload or TLibServer sets up. The inherited base socket stays unconnected, so
 * methods not overridden here, such as getInetAddress and getPort, report an unconnected socket
 * (null and 0) even during a call.
 */
public class TLibSocket extends Socket {

    /** TCP port of X.25 over TCP (RFC 1613). */
    public static final int XOT_PORT = 1998;

    static final int CALL_REQUEST = 0x0B, CALL_CONNECTED = 0x0F, CLEAR_REQUEST = 0x13, CLEAR_CONFIRMATION = 0x17;
    private static final int CALL_SETUP_TIMEOUT = 30000;

    private Socket line;
    private DataInputStream lineIn;
    private OutputStream lineOut;
    private int packetSize;
    private int sendSeq, receiveSeq;
    private byte[] pending;
    private int pendingOffset;
    private boolean cleared;

    public TLibSocket() {
    }

    /** An inbound call that the server has accepted. */
    TLibSocket(Socket line, int packetSize) throws IOException {
        attach(line);
        this.packetSize = packetSize;
    }

    public void connect(X25OverTcpCallTabFields fields, String snmpCommunityPassword, int snmpPort, String syslogTableId)
            throws IOException, TlibException {
        byte[] userData = concat(fields.getProtocolId(), fields.getCud());
        call(fields.getHost(), XOT_PORT, fields.getRemoteNUA(), "", fields.getPacketSize(), fields.getWindowSize(),
                fields.getReverseChargingFlag() == 1, userData);
    }

    public void connect(ISDNCallTabFields fields) throws IOException, TlibException {
        if (fields.getRemoteCapiHostname() == null || fields.getRemoteCapiHostPort() <= 0) {
            throw new TlibException(2, "No CAPI host or port for the ISDN call");
        }
        call(fields.getRemoteCapiHostname(), fields.getRemoteCapiHostPort(), fields.getRemoteNumber(),
                fields.getLocalNumber(), fields.getFacilityPs(), fields.getFacilityWs(), false, fields.getCud());
    }

    private void call(String host, int port, String called, String calling, int ps, int ws, boolean reverseCharging,
                      byte[] userData) throws IOException, TlibException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CALL_SETUP_TIMEOUT);
            attach(s);
            line.setSoTimeout(CALL_SETUP_TIMEOUT);
            writeFrame(callRequest(called, calling, ps, ws, reverseCharging, userData));
            byte[] answer = readFrame();
            int type = answer.length > 2 ? answer[2] & 0xFF : -1;
            if (type == CLEAR_REQUEST) {
                int cause = answer.length > 3 ? answer[3] & 0xFF : 0;
                throw new TlibException(cause, "Call to " + called + " cleared by the remote side");
            }
            if (type != CALL_CONNECTED) {
                throw new TlibException(1, "Unexpected answer to the call request to " + called);
            }
            packetSize = ps;
            line.setSoTimeout(0);
        } catch (IOException | TlibException | RuntimeException e) {
            s.close();
            throw e;
        }
    }

    private void attach(Socket s) throws IOException {
        line = s;
        lineIn = new DataInputStream(s.getInputStream());
        lineOut = s.getOutputStream();
    }

    /** X.25 call request: addresses as BCD digits, packet/window size and reverse charging facilities, user data. */
    static byte[] callRequest(String called, String calling, int ps, int ws, boolean reverseCharging, byte[] userData) {
        String cd = digits(called), cg = digits(calling);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(0x10);
        p.write(0x01);
        p.write(CALL_REQUEST);
        p.write(cg.length() << 4 | cd.length());
        String all = cd + cg + (((cd.length() + cg.length()) & 1) == 1 ? "0" : "");
        for (int i = 0; i < all.length(); i += 2) {
            p.write((all.charAt(i) - '0') << 4 | (all.charAt(i + 1) - '0'));
        }
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        if (ps > 0) {
            int code = 31 - Integer.numberOfLeadingZeros(ps);
            f.write(0x42);
            f.write(code);
            f.write(code);
        }
        if (ws > 0) {
            f.write(0x43);
            f.write(ws);
            f.write(ws);
        }
        if (reverseCharging) {
            f.write(0x01);
            f.write(0x01);
        }
        p.write(f.size());
        p.write(f.toByteArray(), 0, f.size());
        if (userData != null) {
            p.write(userData, 0, userData.length);
        }
        return p.toByteArray();
    }

    /** The called address of a call request. */
    static String calledAddress(byte[] packet) {
        int lengths = packet[3] & 0xFF, called = lengths & 0x0F;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < called; i++) {
            int b = packet[4 + i / 2] & 0xFF;
            sb.append((char) ('0' + ((i & 1) == 0 ? b >> 4 : b & 0x0F)));
        }
        return sb.toString();
    }

    private static String digits(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        return d.length() > 15 ? d.substring(0, 15) : d;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[(a == null ? 0 : a.length) + (b == null ? 0 : b.length)];
        if (a != null) System.arraycopy(a, 0, r, 0, a.length);
        if (b != null) System.arraycopy(b, 0, r, r.length - b.length, b.length);
        return r;
    }

    /** RFC 1613 frame: version 0 and the packet length, then the X.25 packet. */
    synchronized void writeFrame(byte[] packet) throws IOException {
        byte[] frame = new byte[4 + packet.length];
        frame[2] = (byte) (packet.length >> 8);
        frame[3] = (byte) packet.length;
        System.arraycopy(packet, 0, frame, 4, packet.length);
        lineOut.write(frame);
        lineOut.flush();
    }

    byte[] readFrame() throws IOException {
        int version = lineIn.readUnsignedShort();
        int length = lineIn.readUnsignedShort();
        if (version != 0 || length < 3) {
            throw new IOException("Not an X.25-over-TCP frame");
        }
        byte[] packet = new byte[length];
        lineIn.readFully(packet);
        return packet;
    }

    /** Sends data packets, split at the packet size with the M bit set on all but the last. */
    private void send(byte[] b, int off, int len) throws IOException {
        if (cleared) {
            throw new SocketException("Call cleared");
        }
        int max = packetSize > 0 ? packetSize : Math.max(len, 1);
        do {
            int n = Math.min(max, len);
            byte[] packet = new byte[3 + n];
            packet[0] = 0x10;
            packet[1] = 0x01;
            synchronized (this) {
                packet[2] = (byte) (receiveSeq << 5 | (n < len ? 0x10 : 0) | sendSeq << 1);
                sendSeq = (sendSeq + 1) & 7;
            }
            System.arraycopy(b, off, packet, 3, n);
            writeFrame(packet);
            off += n;
            len -= n;
        } while (len > 0);
    }

    /** The next complete data packet (M-bit sequence), or null when the call is cleared. */
    private byte[] receive() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte[] packet;
            try {
                packet = readFrame();
            } catch (EOFException e) {
                cleared = true;
                return null;
            }
            int type = packet[2] & 0xFF;
            if ((type & 1) == 0) {
                data.write(packet, 3, packet.length - 3);
                synchronized (this) {
                    receiveSeq = ((type >> 1) + 1) & 7;
                }
                writeFrame(new byte[] {0x10, 0x01, (byte) (receiveSeq << 5 | 0x01)});
                if ((type & 0x10) == 0) {
                    return data.toByteArray();
                }
            } else if (type == CLEAR_REQUEST) {
                cleared = true;
                writeFrame(new byte[] {0x10, 0x01, (byte) CLEAR_CONFIRMATION});
                return null;
            } else if (type == CLEAR_CONFIRMATION) {
                cleared = true;
                return null;
            }
            // receive ready/not ready and other supervisory packets carry no data
        }
    }

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (pending == null) {
                do {
                    if (cleared || (pending = receive()) == null) {
                        return -1;
                    }
                } while (pending.length == 0);
                pendingOffset = 0;
            }
            int n = Math.min(len, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, b, off, n);
            pendingOffset += n;
            if (pendingOffset == pending.length) {
                pending = null;
            }
            return n;
        }

        @Override
        public void close() throws IOException {
            TLibSocket.this.close();
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            send(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len > 0) {
                send(b, off, len);
            }
        }

        @Override
        public void close() throws IOException {
            TLibSocket.this.close();
        }
    };

    private void requireCall() throws SocketException {
        if (line == null) {
            throw new SocketException("No call");
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // After close this still returns the stream, and its reads give -1 because close marks the
        // call cleared. java.net.Socket instead throws SocketException once the socket is closed.
        requireCall();
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // After close this still returns the stream, and the SocketException comes from the first
        // non-empty write. java.net.Socket throws it here instead.
        requireCall();
        return out;
    }

    /** Clears the call, then closes the line. */
    @Override
    public synchronized void close() throws IOException {
        // With no call this returns at once, so isClosed still gives false afterwards. In
        // java.net.Socket, close on an unconnected socket still marks it closed.
        if (line == null || line.isClosed()) {
            return;
        }
        try {
            if (!cleared) {
                cleared = true;
                writeFrame(new byte[] {0x10, 0x01, (byte) CLEAR_REQUEST, 0, 0});
            }
        } catch (IOException e) {
            // the line is gone already
        } finally {
            line.close();
        }
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // Unlike java.net.Socket, which accepts a timeout before connecting and keeps it for the
        // connection, this throws SocketException until there is a call.
        requireCall();
        line.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        // Before a call this throws SocketException instead of returning the timeout, as
        // java.net.Socket would.
        requireCall();
        return line.getSoTimeout();
    }

    @Override
    public boolean isConnected() {
        return line != null && line.isConnected();
    }

    @Override
    public boolean isClosed() {
        return line != null && line.isClosed();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return line == null ? null : line.getRemoteSocketAddress();
    }

    @Override
    public int getLocalPort() {
        return line == null ? -1 : line.getLocalPort();
    }

    @Override
    public String toString() {
        return "TLibSocket[" + line + "]";
    }
}
