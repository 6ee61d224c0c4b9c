package com.elronor.webservices.collaboration.metadatadoc;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.tradingengine.messaging.handler.AbstractProtocolReceiver;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;

import org.apache.log4j.Logger;

/**
 * MessageMetadata protocol receiver that sets the message type and the
 * unpackaged message state of a received message.
 */
public class MetadataProtocolReceiver
    extends AbstractProtocolReceiver
{
    private static final Logger logger =
        Logger.getLogger(MetadataProtocolReceiver.class.getName());


    /**
     * Receive an MessageMetadata message. Close the connection, 
     * set the message type and set an UnpackagedMessageState for the
     * MessageMetadata 1.0 protocol. An array containing the message
     * will be returned.
     * 
     * @param message The message to receive.
     * @return An array containing the received message.
     */
    @Override
    public Message[] receive(Message message)
    {
        logger.debug("Receiving MessgageMetadata message.");
        // The debug line is logged before the null check, so it also appears for rejected calls.
        if(message == null)
        {
            throw new IllegalArgumentException("Message parameter is not allowed to be null");
        }
        // The connection is closed before the message type and state are changed.
        ConnectionUtil.closeConnection(message);
        message.setType(1);
        UnpackagedMessageState state = UnpackagedMessageState.createInstance(false);
        state.setMessagingProtocol("MessageMetadata", "1.0");
        // The message's current content becomes the unpackaged content.
        message.setUnpackagedState(state, message.getContent());

        // The same message instance is returned as the only element, not a copy.
        Message[] messages = new Message[1];
        messages[0] = message;
        return messages;
    }
}
