package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.Message;

/**
 * Defines the interface used by the message handling frame work to "send" a message.
 * The send method will be called by the ProtocolSenderState.
 */
public interface ProtocolSender extends ProtocolHandler
{

    /**
     * Called by ProtocolSenderState to allow the protocol handler to perform the
     * operations needed to "send" of the outbound message.  The three main things
     * that can occur are the packaging of the message. Signing the message or 
     * checking for signatures on a receipt, and the encrypting of content/ checking
     * for encrypted content on receipt.  If some of these actions get complicated 
     * then each of the packagings should probably be encapsulated in their own 
     * classes.  
     * 
     * @param message    The message to be processed by the protocol sender
     * @throws MessageDelegatedException   If handling of the message has been delegated
     */
    void send(Message message) throws MessageDelegatedException;
}
