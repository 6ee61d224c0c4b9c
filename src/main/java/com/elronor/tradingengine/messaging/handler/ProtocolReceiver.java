package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.Message;

/**
 * Defines the interface used by the message handling framework to "receive" a message.  
 * The receive method will be called by the ProtocolReceiverState when a message
 * enters the Trading Engine.
 */
public interface ProtocolReceiver extends ProtocolHandler
{

    /**
     * Called by ProtocolReceiverState to allow the protocol handler to perform the
     * operations needed to "receive" the inbound message.  This can include things
     * such as , processing the message package, verifying the signing certificate,
     * identifying the sender, decrypting the content etc.  The message passed into 
     * this interface implemented methods should be updated with the new content and 
     * any correlating information, such as senders identity.  
     * 
     * @param message    The message to be recevied by the protocol receiver
     * @return Array of Message objects created from the received message
     */
    public Message[] receive(Message message);

}
