/*
 * Final production step for a message in the handler state chain: it makes sure the message has a
 * binary collaboration, submits it to ProductionInfo unless it is already final, then schedules
 * follow-up handler jobs for it. Any failure rejects the message, closes its connection and stops
 * the job, and getNextState hands over to CompletedState.
 */
package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;

import org.apache.log4j.Logger;

public class ProductionState extends MessageHandlerState
{
    private static Logger logger = Logger.getLogger(ProductionState.class.getName());

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getType()
     */
    public int getType()
    {
        return 250;
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#handleMessage()
     */
    public void handleMessage()
    {
        Message message = getMessage();
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Handling message " + message.getCoreId());
            }

            // The lookup runs only when no collaboration is attached yet, so one set earlier, for
            // example by ProtocolSenderState, is kept rather than resolved again.
            if (message.getBinaryCollaboration() == null)
            {
                buildBinaryCollaboration(message);
            }

            produce(message);
            
            // Reached only if production did not throw; a message in a final state is still
            // scheduled even though produce skipped it.
            scheduleMessageHandlerJobs(new Message[] { message });
        }
        catch (Exception e)
        {
            logger.error("Error in message handler", e);
            // All failures land here, including BinaryCollaborationException from the lookup, so
            // the rejection always uses the unexpected-processing event type rather than an
            // exception-specific one.
            message.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error",
                    e.getMessage()));
            ConnectionUtil.closeConnection(message);
            stopJob();
        }
    }

    private void buildBinaryCollaboration(Message message) throws ProtocolHandlerException
    {
        BinaryCollaboration binaryCollaboration;
        try
        {
            binaryCollaboration = CollaborationManager.getInstance().getBinaryCollaboration(message);
        }
        catch (CollaborationManagerException e)
        {
            throw new BinaryCollaborationException("No Binary Collaboration found for message: "
                    + message.getCoreId() + " reason: " + e.getMessage());
        }

        // A null result is treated the same as a lookup error, so the message never continues
        // without a collaboration.
        if (binaryCollaboration == null)
        {
            throw new BinaryCollaborationException("No Binary Collaboration found for message: "
                    + message.getCoreId());
        }

        message.setBinaryCollaboration(binaryCollaboration);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getNextState()
     */
    protected MessageHandlerState getNextState()
    {
        return new CompletedState();
    }

    /**
     * Hand the message to the ProductionInfo to be submitted, unless it is
     * already in a final state.
     * 
     * @param message
     */
    private void produce(Message message)
    {
        if (message.isFinalState())
        {
            return;
        }

        ProductionInfo.submit(message);
    }
}
