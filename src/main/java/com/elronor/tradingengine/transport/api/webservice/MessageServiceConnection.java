package com.elronor.tradingengine.transport.api.webservice;

import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.connectioncache.ResponseCode;
import com.elronor.util.VirtualData;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A connection for the message service.
 */
public class MessageServiceConnection extends Connection {

    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.api.MessageServiceConnection");

    private com.elronor.api.messaging.MessageService messageService;

    /** Set by close, under the message service's monitor. */
    private boolean closed;

    public MessageServiceConnection(String connectionId, com.elronor.api.messaging.MessageService impl) {
        super(connectionId);
        if (impl == null) {
            throw new IllegalArgumentException("MessageService cannot be null.");
        }
        messageService = impl;
    }

    /**
     * Closes the connection when an event is received. Used to notify the client that the message they
     * sent has been created and/or sent.
     */
    public void close() {
        if (logger.isDebugEnabled()) {
            logger.debug("Notifying MessageServiceImpl of message completion. ConnectionId=" + getId());
        }
        synchronized (messageService) {
            closed = true;
            messageService.notifyAll();
        }
    }

    /**
     * @return true once close was called; read it under the message service's monitor.
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Not supported.
     */
    public void close(ResponseCode responseCode) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Not supported.
     */
    public void close(ResponseCode responseCode, VirtualData responseData) throws IOException {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Helper method that creates a connection ID.
     * 
     * @return a connection ID.
     */
    public static String createConnectionId() {
        return ConnectionUtil.getUUID();
    }
}
