/*
 * Outbound sending step of the handler state chain. handleMessage resolves the message's binary
 * collaboration, uses its business protocol to pick a ProtocolSender from ProtocolSenderFactory,
 * sends, schedules follow-up handler jobs and, when the sentinel switch is on, stamps a global
 * cycle id; getNextState then leads to ProductionState. A delegated message propagates to the
 * caller untouched, while any other failure rejects the message, closes its connection and stops
 * the job.
 */
package com.elronor.tradingengine.messaging.handler;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.config.ProtocolSenderFactory;
import com.elronor.tradingengine.messaging.config.RestId;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.tradingengine.util.GlobalCycleIdGenerator;

import org.apache.log4j.Logger;

public class ProtocolSenderState extends MessageHandlerState
{
    private static Logger logger = Logger.getLogger(ProtocolSenderState.class.getName());
    /**
     * Shared by every instance and set only through enableSentinel; it starts false, so cycle ids
     * are generated only after a call enables it.
     */
    private static transient boolean isSentinelEnabled = false;

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getType()
     */
    public int getType()
    {
        return 200;
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#handleMessage()
     */
    public void handleMessage() throws com.elronor.tradingengine.messaging.handler.MessageDelegatedException
    {
        Message message = getMessage();
        try
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Handling message " + message.getCoreId());
            }

            // Must run before executeProtocolSender, which reads the business protocol from the
            // collaboration set here; unlike ProductionState, this step resolves one even if the
            // message already has one.
            buildBinaryCollaboration(message);

            executeProtocolSender(message);

            scheduleMessageHandlerJobs(new Message[] { message });

            // Runs last, so it is skipped when sending or scheduling throws.
            generateGlobalCycleId(message);
        }
        catch (MessageDelegatedException e)
        {
            // Rethrown before the broader catches below so a delegated message is neither rejected
            // nor has its connection closed.
            throw e;
        }
        catch (ProtocolHandlerException e)
        {
            logger.error("Error in protocol handler", e);
            // Uses the generic unexpected-processing event type, so this branch behaves the same
            // as the catch-all below.
            message.reject(EventType.Messaging_Message_UnexpectedProcessingError, new ExtendedEventContent("Error",
                    e.getMessage()));
            ConnectionUtil.closeConnection(message);
            stopJob();
        }
        catch (Exception e)
        {
            logger.error("Error in message handler", e);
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
            // The original exception is kept as the cause so its stack trace shows up in the error
            // log.
            throw new BinaryCollaborationException("No Binary Collaboration found for message: "
                    + message.getCoreId() + " reason: " + e.getMessage(), e);
        }

        if (binaryCollaboration == null)
        {
            throw new BinaryCollaborationException("No Binary Collaboration found for message: "
                    + message.getCoreId());
        }

        message.setBinaryCollaboration(binaryCollaboration);
    }

    public static void enableSentinel(boolean enable)
    {
        isSentinelEnabled = enable;
    }

    private void generateGlobalCycleId(Message message)
    {
        if (!isSentinelEnabled)
        {
            return;
        }
        if (message == null)
        {
            return;
        }
        // An id already present in the metadata is kept, so a message passing through this state
        // again does not get a new one.
        if (message.getMetadata("SentinelCycleIdValue") != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Returning because guid already exists: "
                        + message.getMetadata("SentinelCycleIdValue"));
            }
            return;
        }
        boolean allowCoreId = true;
        GlobalCycleIdGenerator.getInstance().generate(message, allowCoreId);
    }
    
    

    /**
     * Executes the selected ProtocolSender on the message.
     * 
     * @param message  The message to be processed
     * @throws ProtocolHandlerException if there was an error in the ProtocolSender
     */
    private void executeProtocolSender(Message message) throws ProtocolHandlerException
    {
        RestId restId = buildProductionRestId(message);
        ProtocolSender protocolSender = (ProtocolSender) ProtocolSenderFactory.getInstance().create(restId);
        protocolSender.send(message);
    }

    /**
     * Builds the RestId to be used to retrieve the ProtocolSender.
     * 
     * @param message  The message to be processed
     * @return  The RestId that maps to the configured ProtocolSender
     */
    private RestId buildProductionRestId(Message message)
    {
        // Sender selection depends only on the collaboration's business protocol, unlike the
        // receiver side, which also uses version and transport.
        return new RestId(message.getBinaryCollaboration().getBusinessProtocol());
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getNextState()
     */
    protected MessageHandlerState getNextState()
    {
        return new ProductionState();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Builds a fresh state carrying only the owner instead of a field-by-field copy.
        ProtocolSenderState copy = new ProtocolSenderState();
        copy.setOwner(getOwner());
        return copy;
    }
}
