// Replacement for the Integrator socket transport: the client side. Each packet is an 8-digit
// decimal length, that many bytes of ProtocolDataEncode text, then the raw payload bytes that the
// text announces. The server opens with START; a request gets one reply event.
package com.dalrolia.b2bi.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class B2BiClient {

    private final ClientSettings settings;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private String sessionId = "";
    private long messageCounter;
    private boolean started;

    public B2BiClient(ClientSettings settings) {
        this.settings = settings;
    }

    public synchronized void connect() throws TransportException {
        if (socket != null) {
            return;
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(settings.getHost(), settings.getPort()), settings.getConnectTimeout());
            s.setSoTimeout(settings.getReadTimeout());
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new BufferedOutputStream(s.getOutputStream());
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
                // nothing to release
            }
            throw new TransportException("Cannot connect to " + settings.getHost() + ":" + settings.getPort() + ": " + e.getMessage(), e);
        }
        socket = s;
        sessionId = UUID.randomUUID().toString();
        started = false;
    }

    /** Waits for the server's START event. */
    public synchronized void start() throws TransportException {
        checkConnected();
        if (started) {
            return;
        }
        Reply reply = readReply(null);
        if (!"START".equals(reply.event)) {
            throw new TransportException("Expected START from server but got " + reply.event);
        }
        started = true;
    }

    /** Sends the request under the event and waits for the expected reply event. */
    public synchronized ResponseData send(RequestData request, String event, String eventResponse) throws TransportException {
        ensureStarted();
        writePacket(event, request);
        Reply reply = readReply(request.getResponseData());
        boolean expected = reply.event.equals(eventResponse)
                || "COMMIT".equals(eventResponse) && "COMMITSTOP".equals(reply.event);
        if (!expected) {
            throw new TransportException("Unexpected reply " + reply.event + " to " + event + "; expected " + eventResponse);
        }
        return new ResponseData(reply.event, reply.metadata, reply.dataLength);
    }

    /** Asks the server for its status: true when it answers that it is throttled. */
    public synchronized boolean throttleEngaged() throws TransportException {
        ensureStarted();
        writePacket("STATUS", null);
        Reply reply = readReply(null);
        if ("OK".equals(reply.event)) {
            return false;
        }
        if ("UNAVAILABLE".equals(reply.event)) {
            return true;
        }
        throw new TransportException("Unexpected reply " + reply.event + " to STATUS");
    }

    /** Fetches the next waiting file; its payload goes to the stream. */
    public synchronized ResponseData retrieve(OutputStream data) throws TransportException {
        ensureStarted();
        writePacket("CONSUME", null);
        Reply reply = readReply(data);
        if (!"MSG".equals(reply.event)) {
            throw new TransportException("Unexpected reply " + reply.event + " to CONSUME");
        }
        return new ResponseData(reply.event, reply.metadata, reply.dataLength);
    }

    /** Commits the file that the last retrieve fetched. */
    public synchronized void delete() throws TransportException {
        ensureStarted();
        writePacket("COMMIT", null);
    }

    /** Checks that the server answers, opening and closing a connection when none is open. */
    public synchronized void test() throws TransportException {
        boolean wasConnected = socket != null;
        connect();
        try {
            throttleEngaged();
        } finally {
            if (!wasConnected) {
                disconnect();
            }
        }
    }

    public synchronized void disconnect() throws TransportException {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            throw new TransportException("Error closing connection: " + e.getMessage(), e);
        } finally {
            socket = null;
            in = null;
            out = null;
            started = false;
        }
    }

    private void checkConnected() throws TransportException {
        if (socket == null) {
            throw new TransportException("Not connected");
        }
    }

    private void ensureStarted() throws TransportException {
        checkConnected();
        start();
    }

    private void writePacket(String event, RequestData request) throws TransportException {
        ProtocolDataEncode encode = new ProtocolDataEncode();
        encode.beginRecord();
        encode.encodeString(event);
        encode.encodeString(sessionId);
        encode.encodeString(Long.toString(++messageCounter));
        encode.beginArray();
        if (request != null) {
            encode.beginRecord();
            encode.beginArray();
            for (Map.Entry<String, String> e : request.getMetadata().entrySet()) {
                encode.beginRecord();
                encode.encodeString(e.getKey());
                encode.encodeString(e.getValue());
                encode.endRecord();
            }
            encode.endArray();
            encode.encodeLong(request.getDataLength());
            encode.endRecord();
        }
        encode.endArray();
        encode.endRecord();
        String text = encode.toString();
        if (text.length() > 99999999) {
            throw new TransportException("Packet too large: " + text.length());
        }
        try {
            out.write(String.format("%08d", text.length()).getBytes(StandardCharsets.US_ASCII));
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            if (request != null && request.getData() != null) {
                copy(request.getData(), out, request.getDataLength());
            }
            out.flush();
        } catch (IOException e) {
            throw new TransportException("Cannot send " + event + ": " + e.getMessage(), e);
        }
    }

    private static void copy(InputStream from, OutputStream to, long length) throws IOException {
        byte[] buffer = new byte[8192];
        long left = length;
        while (left > 0) {
            int n = from.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n < 0) {
                throw new EOFException("Payload ended " + left + " bytes early");
            }
            if (to != null) {
                to.write(buffer, 0, n);
            }
            left -= n;
        }
    }

    private static final class Reply {
        String event;
        Map<String, String> metadata = new LinkedHashMap<String, String>();
        long dataLength;
    }

    private Reply readReply(OutputStream payload) throws TransportException {
        Reply reply = new Reply();
        try {
            byte[] header = new byte[8];
            in.readFully(header);
            int length;
            try {
                length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII));
            } catch (NumberFormatException e) {
                throw new TransportException("Bad packet header " + new String(header, StandardCharsets.US_ASCII), e);
            }
            byte[] body = new byte[length];
            in.readFully(body);
            ProtocolDataDecode decode = new ProtocolDataDecode(new String(body, StandardCharsets.ISO_8859_1));
            decode.beginRecord();
            reply.event = decode.decodeString();
            decode.decodeString(); // session id
            decode.decodeString(); // message id
            decode.beginArray();
            while (!decode.isEndArray()) {
                decode.beginRecord();
                decode.beginArray();
                while (!decode.isEndArray()) {
                    decode.beginRecord();
                    String name = decode.decodeString();
                    reply.metadata.put(name, decode.decodeString());
                    decode.endRecord();
                }
                decode.endArray();
                reply.dataLength += decode.decodeLong();
                decode.endRecord();
            }
            decode.endArray();
            decode.endRecord();
            copy(in, payload, reply.dataLength);
            if (payload != null) {
                payload.flush();
            }
        } catch (IOException e) {
            throw new TransportException("Cannot read reply: " + e.getMessage(), e);
        }
        if (reply.event == null) {
            throw new TransportException("Reply without event");
        }
        return reply;
    }
}
