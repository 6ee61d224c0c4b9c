package com.elronor.xibconnector.events;

import com.elronor.collaboration.events.MessageSnapshot;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * Client that creates and sends event messages.
 */
public interface EventClient<M> {

    /**
     * Creates a message with the given message snapshot.
     * 
     * @param messageSnapshot the message snapshot
     * @return the message
     */
    M createMessage(MessageSnapshot messageSnapshot) throws UnableToProduceException;

    /**
     * Sends a message.
     * 
     * @param messageToSend the message
     */
    void send(M messageToSend) throws UnableToProduceException;
}
