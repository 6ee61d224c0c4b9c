/*
 * Runs as its own thread, listening on the configured multicast group for flush commands and
 * applying each one to a CacheFlushable. After joining the group, the loop blocks on receive,
 * decodes each datagram as text and dispatches on its start. A per-user command removes one user,
 * and can also remove it from the data store. An exact "flushAllUsers" clears the whole cache.
 * When the interrupt flag is seen, the loop ends and the thread leaves the group and closes the
 * socket.
 */
package com.elronor.common.security.cache;

import com.elronor.common.security.util.Configuration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.apache.log4j.Logger;

public class CacheFlusher extends Thread {
    
    CacheFlushable flushable;
    
    private Logger logger = Logger.getLogger("com.elronor.common.security.cache.CacheFlusher");
 
    public CacheFlusher(CacheFlushable flushable) {
        this.flushable = flushable;
    }
    
    @Override
    public void run() {
        MulticastSocket socket = null;
        InetAddress group = null;
        try {
            group = InetAddress.getByName(Configuration.getCacheIP());
            socket = new MulticastSocket(Configuration.getCachePort());
            socket.joinGroup(group);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            throw new RuntimeException(e);
        }

        while(!interrupted()) {
            // receive discards any datagram content past 100 bytes, so the command and userid must
            // fit in that space.
            byte buf[] = new byte[100];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            logger.debug("waiting to receive flush notifications");
            try {
                socket.receive(packet);
                logger.debug("flush notification received");
            } catch (IOException e) {
                logger.error(null, e);
                // A failed receive is logged, and the loop waits for the next datagram instead of
                // stopping.
                continue;
            }
            String command = new String(buf, 0, packet.getLength());

            logger.debug("received " + command + " notification");
            if (command.startsWith(FlushMessage.flushUser.toString())) {
                // For example, "flushUser,alice" splits into ["flushUser","alice"], which calls
                // flushUser("alice", false). A bare "flushUser" gives one element and is rejected
                // below.
                String [] commandArray = command.split(",");
                if (commandArray.length < 2) {
                    logger.error(command + " is not a valid option");
                    continue;
                }
                logger.debug("command: " + commandArray[0] + " userid: " + commandArray[1]);
                this.flushable.flushUser(commandArray[1], false);
            } else if (command.startsWith(FlushMessage.flushAndRemoveUser.toString())) {
                String [] commandArray = command.split(",");
                if (commandArray.length < 2) {
                    logger.error(command + " is not a valid option");
                    continue;
                }
                logger.debug("command: " + commandArray[0] + " userid: " + commandArray[1]);                
                // Passing true also removes the user from the data store.
                this.flushable.flushUser(commandArray[1], true);
            } else if (command.equals(FlushMessage.flushAllUsers.toString())){
                this.flushable.flushUsers();
            } else {
                logger.error(command + " is not a valid option");
            }
        }
        
        if (socket != null) {
            if (group != null) try {
                socket.leaveGroup(group);
            } catch (IOException e) {}
            socket.close();
        }
    }
}
