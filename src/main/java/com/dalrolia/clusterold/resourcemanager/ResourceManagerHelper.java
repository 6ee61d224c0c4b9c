package com.dalrolia.clusterold.resourcemanager;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Class holding some utility methods for the resource manager. Mostly there to avoid code duplication in various places.
 *
 */
final class ResourceManagerHelper {
    private static final Logger logger = Logger.getLogger(ResourceManagerHelper.class);
    
    /**
     * Ten attempts one second apart. A send gives up after about ten seconds of pauses, plus the
     * time each failed attempt takes.
     */
    private static final int MAX_SEND_ATTEMPTS = 10;
    private static final int DELAY_BETWEEN_ATTEMPTS = 1000;  // ms

    /**
     * Send a message to the coordinator.
     * <p>
     * It is actually possible that there is no coordinator when the resource manager is shutting down. In this case, this method will fail and
     * throw a {@link ResourceManagerException}. This method can be interrupted, which will throw an
     * {@link InterruptedException} to the caller.
     * 
     * @param message       The message to send
     * @param requiresReply Whether the message is expected to receive a reply
     * 
     * @return The response if {@code requiresReply} is true, null otherwise.
     * @throws InterruptedException      If the message can't be sent because this thread is interrupted
     * @throws ResourceManagerException  If client fail to send message
     */
    static Serializable sendMessageToCoordinator(Message message, boolean requiresReply) throws ResourceManagerException, InterruptedException {
        // With a null destination, sendMessage looks up the oldest node on every attempt.
        return sendMessage(message, null, requiresReply);
    }
    
    /**
     * Send a message to the given destination or to the coordinator if the destination is null.
     * <p>
     * This method will attempt to send the message several times until it can be delivered (or until giving up). This method can be interrupted,
     * which will throw an {@link InterruptedException} to the caller.
     * 
     * @param message       The message to send
     * @param destination   The destination. If null, start with sending the message to the coordinator
     * @param requiresReply Whether the message is expected to receive a reply
     * 
     * @return The response if {@code requiresReply} is true, null otherwise.
     * @throws InterruptedException      If the message can't be sent because this thread is interrupted
     * @throws ResourceManagerException  If client fail to send message
     */
    static Serializable sendMessage(Message message, NodeId destination, boolean requiresReply) throws ResourceManagerException, InterruptedException {
        int sendAttempt = 0;
        while(sendAttempt < MAX_SEND_ATTEMPTS) {
            NodeId actualDst;
            if (destination == null) {
                // Resolved inside the loop, so after a failover the next attempt goes to whichever
                // node is now oldest.
                actualDst = ClusterInfo.getInstance().getOldest(new String[]{"CN", "TE", "TX"});
                // With no CN, TE or TX node left, retrying cannot help, so fail at once.
                if (actualDst == null)
                    throw new ResourceManagerException("Cluster is shutting down");
            } else
                actualDst = destination;
            try {
                if(requiresReply)
                    return Messenger.getInstance().sendWithResponse(message, actualDst);
                else
                    Messenger.getInstance().send(message, actualDst);
                // Reached only for one-way sends; the reply case returns above.
                return null;
            } catch (InterruptedException ex) {
                // An interrupt while sending is passed on without retry, which lets ResourcePool
                // send a cancellation.
                throw ex;
            } catch (Exception ex) {
                if(logger.isTraceEnabled()) {
                    logger.trace("Error sending message, attempt " + sendAttempt + " of " + MAX_SEND_ATTEMPTS, ex);
                }
                sendAttempt++;
                try {
                    Thread.sleep(DELAY_BETWEEN_ATTEMPTS);
                } catch (InterruptedException ex1) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Interrupted while waiting between send attempts", ex1);
                    }
                    throw ex1;
                }
            }
        }
        // destination is printed as null here when the coordinator was the target.
        throw new ResourceManagerException("Couldn't send message to node " + destination + " after " + sendAttempt + " attempts");
    }

    /**
     * Send a reply to the given message. Failure to send the reply is considered fatal and throws a {@link ResourceManagerException}.
     * <p>
     * Sending of the reply is attempted several times until it can be delivered (or until giving up). This method can't be interrupted.
     * 
     * @param orgMessage  The original message that requested a reply
     * @param reply       The payload of the reply
     *  
     * @throws ResourceManagerException If the message can't be sent
     */
    static void sendReply(Message orgMessage, Serializable reply) throws ResourceManagerException {
        // Same retry policy as sendMessage, but an interrupt only shortens a pause. Callers in
        // ResourcePoolCoordinator hold its lock, so a failing client can stall that pool for about
        // ten seconds.
        int sendAttempt = 0;
        while(sendAttempt < MAX_SEND_ATTEMPTS) {
            try {
                Messenger.getInstance().respond(reply, orgMessage);
                return;  // sucessfully sent
            } catch (Exception ex) {
                if(logger.isTraceEnabled()) {
                    logger.trace("Error sending reply, attempt " + sendAttempt + " of " + MAX_SEND_ATTEMPTS, ex);
                }
                sendAttempt++;
                try {
                    Thread.sleep(DELAY_BETWEEN_ATTEMPTS);
                } catch (InterruptedException ex1) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Interrupted while waiting between send attempts", ex1);
                    }
                }
            }
        }
        throw new ResourceManagerException("Couldn't send reply to resource acquisition request after " + sendAttempt + " attempts");
    }
}
