package com.elronor.tradingengine.messaging.handler;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.inlineprocessing.InlineProcessingException;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.config.ProtocolReceiverFactory;
import com.elronor.tradingengine.messaging.config.RestId;
import com.elronor.tradingengine.transport.connectioncache.ConnectionUtil;
import com.elronor.webservices.protocols.ws2.util.Util;

import org.apache.log4j.Logger;

/**
 * ProtocolReceiver MessageHandlerState.  MessageHandlerState chain will call the 
 * handleMessage method which in turn calls the ProtocolReceiver.receive method for
 * the protocol being processed.  
 */
public class ProtocolReceiverState extends MessageHandlerState
{
    private static Logger logger = Logger.getLogger(ProtocolReceiverState.class.getName());

    /**
     * Returns the receiver state type.
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getType()
     */
    public int getType()
    {
        return 0;
    }

    /**
     * Retrieves the correct RestId from the Message and sends it to the 
     * ProtocolReceiverFactory for creation and then invokes the receive method on the
     * specific protocol receiver.
     * 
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

            // Execute any inline processors on the Consumption Exchange Point
            doInlineProcessing(message, message.getConsumptionExchangePoint());
            
            // Inline processors have already run on the original message, so the receiver sees any
            // changes they made.
            Message[] received = executeProtocolReceiver(message);

            // Children are moved to WaitingProcessingState before their jobs are scheduled.
            delayProcessingForChildren(received);

            scheduleMessageHandlerJobs(received);
        }
        catch (ProtocolHandlerException e)
        {
            // Protocol failures carry their own event type and content. Anything else is reported
            // as an unexpected processing error. Either way the connection is closed and the job
            // stopped.
            logger.error("Error in protocol handler", e);
            message.reject(e.getEventType(), e.getExtendedEventContent());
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

    /**
     * Executes the inline processors for the ExchangePoint.
     * 
     * @param message
     * @param exchangePoint
     */
    protected void doInlineProcessing(Message message, ExchangePoint exchangePoint)
            throws ProtocolHandlerException
    {
        // Even synchronous responses, which take their RestId from metadata, fail here when the
        // consumption exchange point is missing. This check runs before the one in
        // executeProtocolReceiver.
        if (exchangePoint == null)
        {
            // If the exchange point has been deleted then we can not process the
            // message.
            throw new LoadProtocolHandlerException("Consumption ExchangePoint has been "
                    + "deleted.  Message can not be processed");
        }

        try
        {
            // A failing inline processor is only logged; the message still goes to the protocol
            // receiver.
            exchangePoint.getInlineProcessors().execute(message);
        }
        catch (InlineProcessingException e)
        {
            // Do not rethrow this exception, just log it out.
            logger.error("Error while executing inline processor(s) on message " + message.getCoreId()
                    + " from " + exchangePoint, e);
        }
    }

    /**
     * Determines the correct ProtocolReceiver to use and invokes it.
     * 
     * @param message
     * @return Array of newly received messages.  Usually only one message is 
     *         returned but some protocols can result in multiple messages.
     * @throws ProtocolHandlerException
     */
    private Message[] executeProtocolReceiver(Message message) throws ProtocolHandlerException
    {

        RestId restId = buildConsumptionRestId(message);

        // Reached only without a synchronous RestId, since that branch always builds one.
        if (restId == null)
        {
            // If the exchange point has been deleted then we can not process the
            // message.
            throw new LoadProtocolHandlerException("Consumption ExchangePoint has been "
                    + "deleted.  Message can not be processed");
        }

        // The cast requires the factory to map each consumption RestId to a ProtocolReceiver.
        // Otherwise a ClassCastException ends in the generic error branch.
        ProtocolReceiver protocolReceiver = (ProtocolReceiver) ProtocolReceiverFactory.getInstance()
                .create(restId);

        // The returned array replaces the original message for all later steps, and one inbound
        // message may yield several. A null return fails in the delay loop and is reported as an
        // unexpected error.
        return protocolReceiver.receive(message);
    }

    /**
     * @see com.elronor.tradingengine.messaging.handler.MessageHandlerState#getNextState()
     */
    protected MessageHandlerState getNextState()
    {
        return new ExecuteActionTreeState();
    }

    /**
     * Generates the RestId for the configuration of the protocol receiver.
     * 
     * @param message
     * @return the RestId, or null if the consumption exchange point is missing
     */
    private RestId buildConsumptionRestId(Message message)
    {
        // A non-blank SynchronousResponseRestId metadata value takes precedence over the exchange
        // point's configuration.
        if (isSynchronouseResponseMessage(message))
        {
            return new RestId(message.getMetadata("SynchronousResponseRestId"));
        }

        return buildConsumptionRestId(message.getConsumptionExchangePoint());
    }

    /**
     * Helper method to build the RestId from the given ExchangePoint.
     * 
     * @param cep
     * @return the RestId, or null if cep is null
     */
    private RestId buildConsumptionRestId(ExchangePoint cep)
    {
        if (cep == null)
        {
            // user may have deleted the cep. should handle this more gracefully
            return null;
        }

        ConsumptionProperties props = cep.getConsumptionProps();
        // The key combines business protocol type, its version and the exchange point's transport
        // type.
        return new RestId(props.getBusinessProtocolType(), props.getBusinessProtocolVersion(), cep.getTransportType());
    }

    private void delayProcessingForChildren(Message[] received)
    {
        for (Message message : received)
        {
            // Only child messages are ever delayed; all others go straight to scheduling.
            if (message.isChild() && shouldDelayProcessingForChildren(message))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Delay Message " + message.getCoreId() + " for processing");
                }

                message.transitionState(new WaitingProcessingState());
            }
        }
    }

    private boolean shouldDelayProcessingForChildren(Message message)
    {
        // Nothing is delayed unless messaging profiles are enabled.
        return (isB2Bi() && (hasGroupPayloadsForB2BiMetadata(message) || shouldAggregateAttachments(message)));
    }

    /**
     * For example, an AS4 response with a non-blank B2Bi connection id is delayed. The same
     * response with a blank id is not.
     */
    private boolean shouldAggregateAttachments(Message message)
    {
        // Aggregate attachments for response messages if the messages are being processed by
        // webservices or AS4 BPs and if it was initiated from B2Bi.
        return ((isProcessedUsingBusinessProtocol(message, "webservices") ||
                 isProcessedUsingBusinessProtocol(message, "AS4")) && Util.isResponseMessage(message) &&
                !StringUtil.isNullEmptyOrBlank(message.getB2BiConnectionId()));
    }

    private boolean hasGroupPayloadsForB2BiMetadata(Message message)
    {
        // Missing metadata parses as false, as does any value other than a case-insensitive
        // "true".
        return Boolean.parseBoolean(message.getMetadata("GroupPayloadsForB2Bi"));
    }

    private boolean isProcessedUsingBusinessProtocol(Message message, String businessProtocolType)
    {
        String bp = message.getCurrentBusinessProtocol();
        // The comparison is exact and case-sensitive, so "as4" does not match "AS4".
        return !StringUtil.isNullEmptyOrBlank(bp) && bp.equals(businessProtocolType);
    }

    private boolean isB2Bi()
    {
        return MessagingProfilesApi.areMessagingProfilesEnabled();
    }

    private boolean isSynchronouseResponseMessage(Message message)
    {
        return !StringUtil.isNullEmptyOrBlank(message.getMetadata("SynchronousResponseRestId"));
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // This is a fresh instance that shares only the owner; nothing else is carried over from
        // this state.
        ProtocolReceiverState copy = new ProtocolReceiverState();
        copy.setOwner(getOwner());
        return copy;
    }
}
