/*
 * Decides, for one message in the rule pipeline, whether to pass it on unchanged, tag it as a
 * delivery from the B2Bi server, mark it ignored, or hand it to the B2Bi transport for scheduled
 * sending. doAction runs these checks in a fixed order, and only the first two cases return the
 * incoming context. Every other path, including a caught exception that rejects the message,
 * returns an empty array, so routing stops there. The private helpers copy metadata from the
 * consumption exchange point. For server-consumed messages, they also resolve an exchange point by
 * name through ExchangePointManager to set the production URL.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.b2bi.transfers.B2BiMessageInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action sends the message to the B2Bi connector
 * Flow would be:
 * 1) If the message needs to go through normal interchange processing, pass it on as it is
 * 2) If consumed from B2Bi Connector then mark it as community delivery, set the production metadata
 *    and pass it on
 * 3) If is MMD then ignored processing
 * 4) Otherwise set the consumption and document service metadata and send the message to B2Bi Connector Server
 * 5) In case of any exception reject message with the description
 */

@javax.persistence.Entity()
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.SINGLE_TABLE)
public class SendToB2BiConnectorAction
	extends com.elronor.collaboration.rules.actions.Action
{
	
	private static final Logger LOG = LoggerFactory.getLogger(SendToB2BiConnectorAction.class);
	
	@Override
	protected MessageContext[] doAction(MessageContext messageContext) throws ActionException
	{
		// These checks sit outside the try block, so a null context or message throws to the
		// caller instead of being rejected.
		if (messageContext == null)
        {
            throw new IllegalArgumentException("MessageContext cannot be null!");
        }
		if (messageContext.getMessage() == null)
        {
            throw new IllegalArgumentException("Message object within the MessageContext parameter cannot be null!");
        }
		Message currentMessage = messageContext.getMessage();
		
		try
		{
			//1 step
			if (MessageHelper.useNormalInterchangeProcessing(currentMessage))
	        {
				if (LOG.isDebugEnabled())
		        {
					LOG.debug("Message " + currentMessage.getCoreId() + " to go through normal interchange processing");
		        }
	            // Returning the same context lets routing continue with the next action untouched.
	            return new MessageContext[] { messageContext };
	        }
	        
			//2step
	        if (currentMessage.getConsumptionExchangePoint() != null
	            && B2BiServerExchangePoint.TRANSPORT_TYPE.equals(currentMessage.getConsumptionExchangePoint().getTransportType()))
	        {
	        	if (LOG.isDebugEnabled())
	            {
	        		LOG.debug("Message consumed from Integrator - B2BiServer");
	            }
	        	
	        	//set metadata to indicate that the message belongs to the community
	        	//and this is delivery
	        	currentMessage.setMetadata("CommunityMessageDelivery", "true");
	        	// The community flag is already set, so the message continues as a delivery even
	        	// when no matching exchange point is found.
	        	setProductionMetadata(currentMessage);
	            	
	        	if (LOG.isDebugEnabled())
	        	{
	        		LOG.debug("Message to go through normal interchange processing");
	        	}
	        	return new MessageContext[] { messageContext };
	        }

	        //3step
	        if (isMmd(currentMessage))
	        {
	        	// Ignored messages fall through to the empty return, so nothing is sent.
	        	currentMessage.setIgnoredState("MMD used with clear text protocol");
	        }
	        else
	        { 
	        	if (LOG.isDebugEnabled())
	        	{
	        		LOG.debug("Message " + currentMessage.getCoreId() + " to be sent to B2Bi connector");
	        	}
	            // Direction and both metadata sets are applied before the message is wrapped for
	            // the transport below.
	            currentMessage.setDirection("Inbound");
		        setConsumptionMetadata(currentMessage);
		        setDocumentServiceMetadata(currentMessage);
	            
	            //start the transport
	            B2BiMessageInfo b2biMsg = new B2BiMessageInfo(currentMessage);
	            // Sending is left to a scheduled task, so this action does not wait for delivery;
	            // an exception here is caught and turns into a rejection.
	            b2biMsg.storeAndScheduleTask();
	        }
	            
		}
		catch(Exception e)
		{
			LOG.error("Error while processing message, rejecting...", e);
			// After rejecting, the method returns the empty array, as it does for the sent and
			// ignored cases.
			currentMessage.reject(EventType.Messaging_Message_MessageRejected,
							new ExtendedEventContent("RejectedReason", "Could not send message to the B2Bi connector"));
			
		}

		//empty MessageContext[] because the message is either sent to the Bi server, ignored or rejected
        return new MessageContext[] { };
	}
	
	private boolean isMmd(Message currentMessage)
	{
		String mimeType = currentMessage.getContentMimeType();
		// A blank type counts as not MMD; for example "xml/mmd+foo" matches by prefix, while
		// "text/xml" does not.
		return (!StringUtils.isBlank(mimeType) && (mimeType.startsWith("xml/mmd")));
	}
	
	private void setProductionMetadata(Message currentMessage)
	{
		// The value is treated as an exchange point friendly name and is looked up by that name
		// below.
		String productionUrl = currentMessage.getMetadata("B2BiServerToAppDelivery");
		if (StringUtil.isNullEmptyOrBlank(productionUrl))
		{
			return;
		}
		
		LOG.debug("Set productionUrl on the message based on B2BiServerToAppDelivery " +
				productionUrl + " metadata");
		
		ExchangePoint exchangePoint = getExchangePoint(productionUrl);
		if (exchangePoint == null)
		{
			LOG.debug(productionUrl + " was not found as a valid application delivery");
			return;
		}
		
		// DeliveryExchangeId is recorded as soon as a point is found, even if the checks below
		// then refuse it as a delivery target.
		currentMessage.setMetadata("DeliveryExchangeId", exchangePoint.getIdAsString());
		
		// Only an enabled, complete integration point that is not a consumer qualifies; failing
		// any one test leaves the production URL and direction unchanged.
		if (exchangePoint.isConsumer() || (!exchangePoint.isIntegration())
				|| (!exchangePoint.isEnabled()) || (!exchangePoint.isComplete()))
		{
			LOG.debug("Producer " + !(exchangePoint.isConsumer()) + "; Integration " + exchangePoint.isIntegration() +
					"; Is enabled " + exchangePoint.isEnabled() + "; Is complete " + exchangePoint.isComplete());
			return;
		}
	
		LOG.debug(productionUrl + " was found as a valid application delivery");
		
		// A qualifying point with a blank URL sets nothing more, so the direction stays as it was.
		if (!StringUtil.isNullEmptyOrBlank(exchangePoint.getUrl()))
		{
			currentMessage.setProductionUrl(exchangePoint.getUrl());
			currentMessage.setDirection("Internal");
		}

	}
	    
	private void setConsumptionMetadata(Message currentMessage)
	{
		ExchangePoint ep = currentMessage.getConsumptionExchangePoint();
		if (ep != null)
        {
			currentMessage.setMetadata("ConsumptionFriendlyName", ep.getFriendlyName());
			// The same friendly name is stored under two keys; a missing consumption point leaves
			// both unset.
			currentMessage.setMetadata("PickupName", ep.getFriendlyName());
        }

	}
	    
	private void setDocumentServiceMetadata(Message currentMessage)
	{
		ExchangePoint ep = currentMessage.getConsumptionExchangePoint();
		// Both the point and its document service must exist, otherwise DocumentServiceName stays
		// unset.
		if (ep != null && ep.getDocumentService() != null)
        {
        	currentMessage.setMetadata("DocumentServiceName", ep.getDocumentService().getName());
        }
	}

		
	private ExchangePoint getExchangePoint(String productionUrl)
	{
		// This repeats the caller's blank check, so the manager is never queried with a blank
		// name.
		if (StringUtil.isNullEmptyOrBlank(productionUrl))
		{
			return null;
		}
		LOG.debug("Searching for an exchange point having friendlyName " + productionUrl + " as a valid application delivery");
		// A null result means no point has that name, and setProductionMetadata then returns
		// without changes.
		return ExchangePointManager.getInstance().getExchangePointByFriendlyName(productionUrl);
	}

	@Override
	public Object copy()
	{
		// The class holds only a static logger, so copyInto adds nothing and the copy carries just
		// what the superclass copies.
		Object theCopy = new SendToB2BiConnectorAction();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination)
	{
		super.copyInto(destination);
	}
}
