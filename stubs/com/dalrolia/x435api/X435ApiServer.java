// Replacement for the X.435 EDI user-agent API: a loopback message store standing in for the X.400
// subsystem's user agent and MTA. It serves the X435Api calls on a TCP port; a submitted message is
// copied into the store and queued, with its sent event and any delivery notification, for the next
// poll on this user agent; notifications go back to the originator the same way. A polled event
// stays pending until the connection commits it; a rollback or a lost connection requeues it.
// Start: java com.dalrolia.x435api.X435ApiServer <port> <subsystem dir> (the password is read from
// <subsystem dir>/config/passwd, the store is <subsystem dir>/runtime/lms).
package com.dalrolia.x435api;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class X435ApiServer implements Runnable {

    private static final class Event {
        final int kind;
        final Serializable body;

        Event(int kind, Serializable body) {
            this.kind = kind;
            this.body = body;
        }
    }

    private final ServerSocket serverSocket;
    private final File store;
    private final String password;
    private final LinkedList<Event> queue = new LinkedList<Event>();
    private final Map<String, String[]> receiptIds = new HashMap<String, String[]>();
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    public X435ApiServer(int port, File subsystemDir) throws IOException {
        File passwd = new File(subsystemDir, "config/passwd");
        password = passwd.isFile() ? new String(Files.readAllBytes(passwd.toPath()), StandardCharsets.US_ASCII) : null;
        store = new File(subsystemDir, "runtime/lms");
        if (!store.isDirectory() && !store.mkdirs()) {
            throw new IOException("Cannot create message store " + store);
        }
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "X435ApiServer-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.err.println("X435ApiServer: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        List<Event> pending = new ArrayList<Event>();
        boolean authenticated = false;
        try {
            while (true) {
                Object request = X435Api.readFrame(socket);
                Serializable answer;
                if (request instanceof AuthenticateRequest) {
                    AuthenticateRequest auth = (AuthenticateRequest) request;
                    authenticated = password == null || password.equals(auth.getPassword());
                    answer = new AuthenticateResult(auth.getRequestId(), authenticated ? 0 : 1);
                } else if (!authenticated) {
                    answer = new X435ApiException("Not authenticated");
                } else {
                    answer = handle(request, pending);
                }
                X435Api.writeFrame(socket, answer);
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (IOException e) {
            System.err.println("X435ApiServer: connection failed: " + e);
        } finally {
            requeue(pending);
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private synchronized void requeue(List<Event> pending) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            queue.addFirst(pending.get(i));
        }
        pending.clear();
    }

    private synchronized Serializable handle(Object request, List<Event> pending) {
        if (request instanceof PollRequest) {
            int id = ((PollRequest) request).getRequestId();
            Event next = queue.poll();
            if (next == null) {
                return new PollResult(id, 0, null);
            }
            pending.add(next);
            return new PollResult(id, next.kind, next.body);
        }
        if (request instanceof Commit) {
            if (((Commit) request).isRollback()) {
                requeue(pending);
            }
            pending.clear();
            return (Commit) request;
        }
        if (request instanceof OutboundMsgRequest) {
            return submit((OutboundMsgRequest) request);
        }
        if (request instanceof OutboundPositiveNotificationRequest) {
            OutboundPositiveNotificationRequest r = (OutboundPositiveNotificationRequest) request;
            String[] ids = receiptIds.get(r.getUaRNId());
            if (ids == null) {
                return new OutboundPositiveNotificationResult(r.getRequestId(), 3);
            }
            queue.add(new Event(5, new InboundPositiveNotification(DateTime.now(), ids[0])));
            return new OutboundPositiveNotificationResult(r.getRequestId(), 0);
        }
        if (request instanceof OutboundNegativeNotificationRequest) {
            OutboundNegativeNotificationRequest r = (OutboundNegativeNotificationRequest) request;
            String[] ids = receiptIds.get(r.getUaRNId());
            if (ids == null) {
                return new OutboundNegativeNotificationResult(r.getRequestId(), 1);
            }
            queue.add(new Event(6, new InboundNegativeNotification(DateTime.now(), ids[0])));
            return new OutboundNegativeNotificationResult(r.getRequestId(), 0);
        }
        return new X435ApiException("Unsupported request " + (request == null ? null : request.getClass().getSimpleName()));
    }

    private OutboundMsgResult submit(OutboundMsgRequest r) {
        if (r.getOriginatorAlias() == null || r.getOriginatorAlias().trim().isEmpty()) {
            return new OutboundMsgResult(r.getRequestId(), 1, null);
        }
        if (r.getRecipientAlias() == null || r.getRecipientAlias().trim().isEmpty()) {
            return new OutboundMsgResult(r.getRequestId(), 2, null);
        }
        long start = System.currentTimeMillis();
        String mtsId = "MTS" + counter.incrementAndGet();
        File body = new File(store, mtsId + ".p2");
        try {
            Files.copy(new File(r.getBodyFileName()).toPath(), body.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            return new OutboundMsgResult(r.getRequestId(), 3, null);
        }
        X400Attributes a = r.getAttributes() == null ? new X400Attributes() : r.getAttributes();
        String edimId = r.getContentId() == null ? mtsId : r.getContentId();
        receiptIds.put(mtsId, new String[] {edimId});
        String startTime = new SimpleDateFormat("yyMMddHHmmss").format(new Date(start));
        queue.add(new Event(1, new SentEvent(r.getContentId(), mtsId, body.length(), startTime,
                System.currentTimeMillis() - start)));
        queue.add(new Event(2, new InboundMsg(r.getOriginatorAlias(), r.getRecipientAlias(), mtsId,
                r.getOriginatorAlias(), r.getRecipientAlias(), r.getContentId(), mtsId, a.getP1Priority(),
                DateTime.now(), new EdimIdentifier(r.getOriginatorAlias(), edimId), body.getAbsolutePath(),
                a.getP35BodyPartType(), r.getOriginatorAlias(), r.getRecipientAlias(), a.getP35NotificationRequest(),
                a.getP35ExpireDateTime(), a.getP35NotificationSecurity(), a.getP35ReceptionSecurity())));
        if (a.isDeliveryNotificationRequest()) {
            queue.add(new Event(3, new InboundDeliveryNotification(r.getContentId(), mtsId)));
        }
        return new OutboundMsgResult(r.getRequestId(), 0, mtsId);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: X435ApiServer <port> <subsystem dir>");
            System.exit(2);
        }
        new X435ApiServer(Integer.parseInt(args[0]), new File(args[1])).run();
    }
}
