package com.elronor.tradingengine.transport.api.webservice;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;

import org.apache.log4j.Logger;

/**
 * A message that is used to notify a message service connection that a message has just been created.
 * This allows the message service to retain the connection, and tell the client that the message was
 * submitted successfully.
 */
public class MessageServiceNotifyFinalMessage extends Message {

    private final static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.api.MessageServiceNotifyFinalMessage");

    private String connectionId;

    public MessageServiceNotifyFinalMessage(String connectionId) {
        if (StringUtil.isNullEmptyOrBlank(connectionId)) {
            throw new IllegalArgumentException("ConnectionId cannot be blank.");
        }
        this.connectionId = connectionId;
    }

    /**
     * Executes this message by notifying the connection that a message has been completed.
     */
    public void execute() {
        MessageServiceConnection connection = ((MessageServiceConnection) ConnectionCache.getInstance()
                .find(connectionId));

        if (connection == null) {
            // No cached connection for this id.
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Closing connection for id: " + connectionId);
        }
        connection.close();
    }

    /**
     * Helper method to determine if notification should be sent for a given message.
     * 
     * @param message the message.
     * @return true if a notification should be sent.
     */
    public static boolean shouldNotify(com.elronor.collaboration.Message message) {
        return !StringUtil.isNullEmptyOrBlank(message.getMetadata("WSIntegrationConnectionId"));
    }
}
