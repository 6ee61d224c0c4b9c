// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): the
// client calls. Each request and its answer cross the socket as one frame: a 4-byte length and a
// serialized object; an X435ApiException object as answer is thrown here.
package com.dalrolia.x435api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;

public final class X435Api {

    private X435Api() {
    }

    static void writeFrame(Socket socket, Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeInt(bytes.size());
        bytes.writeTo(out);
        out.flush();
    }

    static Object readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int length = in.readInt();
        if (length < 0 || length > 16 * 1024 * 1024) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(frame))) {
            return objects.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Unknown frame content", e);
        }
    }

    private static <T> T call(Socket socket, Serializable request, Class<T> answer) throws X435ApiException {
        Object reply;
        try {
            writeFrame(socket, request);
            reply = readFrame(socket);
        } catch (IOException e) {
            throw new X435ApiException("X.435 API connection failed: " + e.getMessage(), e);
        }
        if (reply instanceof X435ApiException) {
            throw (X435ApiException) reply;
        }
        if (!answer.isInstance(reply)) {
            throw new X435ApiException("Unexpected answer " + (reply == null ? null : reply.getClass().getSimpleName()));
        }
        return answer.cast(reply);
    }

    public static AuthenticateResult SendAuthenticateRequest(Socket socket, AuthenticateRequest request) throws X435ApiException {
        return call(socket, request, AuthenticateResult.class);
    }

    public static PollResult SendPollRequest(Socket socket, PollRequest request) throws X435ApiException {
        return call(socket, request, PollResult.class);
    }

    public static OutboundMsgResult SendOutboundMsgRequest(Socket socket, OutboundMsgRequest request) throws X435ApiException {
        return call(socket, request, OutboundMsgResult.class);
    }

    public static OutboundPositiveNotificationResult SendOutboundPositiveNotificationRequest(
            Socket socket, OutboundPositiveNotificationRequest request) throws X435ApiException {
        return call(socket, request, OutboundPositiveNotificationResult.class);
    }

    public static OutboundNegativeNotificationResult SendOutboundNegativeNotificationRequest(
            Socket socket, OutboundNegativeNotificationRequest request) throws X435ApiException {
        return call(socket, request, OutboundNegativeNotificationResult.class);
    }

    public static void SendCommit(Socket socket, Commit commit) throws X435ApiException {
        call(socket, commit, Commit.class);
    }
}
