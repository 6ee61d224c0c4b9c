/*
 * A cluster message that answers whether the receiving node holds a connection with the given id
 * in its connection cache, replying with a Boolean.
 */
package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;

import org.apache.log4j.Logger;

public class NodeOwnsConnectionMessage extends Message {

    private static final Logger logger = Logger.getLogger(NodeOwnsConnectionMessage.class.getName());

    private String connectionId;

    public NodeOwnsConnectionMessage(String connId) {
        connectionId = connId;
    }

    /**
     * Replies TRUE only when the cache finds the connection. If find or respond throws, the
     * exception is only logged.
     */
    public void execute() {
        try {
            Boolean owns = Boolean.FALSE;

            // Find the Connection
            Connection connection = ConnectionCache.getInstance().find(connectionId);
            if (connection != null) {
                owns = Boolean.TRUE;
            }

            // Respond to the caller
            respond(owns);
        } catch (final Exception e) {
            logger.error(null, e);
        }
    }
}
