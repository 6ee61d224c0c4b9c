/*
 * Sends cache flush commands as UDP multicast datagrams to the group address and port read from
 * Configuration, which CacheFlusher threads listen on. The address is resolved once when the class
 * loads. If no address is configured, ip stays null and port stays 0, so every broadcast does
 * nothing.
 */
package com.elronor.common.security.cache;

import com.dalrolia.util.StringUtil;
import com.elronor.common.security.util.Configuration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class CacheFlushMessenger {
    private static Logger logger = Logger.getLogger(
            "com.elronor.common.security.cache.CacheFlushMessenger");
    private static InetAddress ip;
    private static int port;

    static {
        String ipString = Configuration.getCacheIP();
        if (!StringUtil.isNullEmptyOrBlank(ipString)) {
            try {
                // If the host cannot be resolved, class initialization fails, so the first use of
                // the class throws.
                ip = InetAddress.getByName(ipString);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            port = Configuration.getCachePort();
        }
    }

    public static void broadcastMessage(String message) {
        if (port > 0 && ip != null) {
            MulticastSocket socket = null;
            logger.debug("sending message " + message);
            try {
                socket = new MulticastSocket(port);
                // The text is encoded with the platform default charset, and receivers read at
                // most 100 bytes of it.
                byte[] bytes = message.getBytes();
                DatagramPacket msg =
                        new DatagramPacket(bytes, bytes.length, ip, port);
                socket.send(msg);
                logger.debug("message " + message + " sent");
            } catch (IOException e) {
                // Send failures are only logged, so the caller gets no sign that the flush was
                // lost.
                logger.error(null, e);
            } finally {
                if (socket != null) socket.close();
            }
        }
    }

    public static void broadcastMessage(FlushMessage message) {
        // This sends only the bare command name, e.g. "flushAllUsers". Per-user commands need the
        // String overload in the form "flushUser,<userid>".
        CacheFlushMessenger.broadcastMessage(message.toString());
    }
}
