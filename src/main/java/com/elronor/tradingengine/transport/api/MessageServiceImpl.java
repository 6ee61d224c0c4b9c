/*
 * Sends API payloads through the API server exchange point. Each entry point wraps the payload and
 * metadata in a SimpleMessage, turns it into an ApiMessage and hands it to the MessageDispatcher.
 * The submit methods return the dispatched message id at once. The send methods first tag the
 * message with a new WSIntegrationConnectionId, then block in waitUntilProcessed until the
 * matching MessageServiceConnection in ConnectionCache reports closed or the reply timeout passes,
 * and then return the current status. notifyFinal is the other half of this handshake: for a
 * finished top-level message that carries a connection id, it broadcasts that id on the cluster
 * bus after the transaction commits. getSubmittedMessageStatus maps stored message states to
 * numeric codes.
 */
package com.elronor.tradingengine.transport.api;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.util.StringUtil;
import com.elronor.api.ApiInvocationException;
import com.elronor.api.messaging.Message;
import com.elronor.api.messaging.MessageDeliveryStatus;
import com.elronor.api.messaging.MessageId;
import com.elronor.api.messaging.MessageService;
import com.elronor.api.messaging.Payload;
import com.elronor.api.messaging.RoutingId;
import com.elronor.api.messaging.SimpleMessage;
import com.elronor.api.messaging.SimpleMessageDeliveryStatus;
import com.elronor.api.messaging.SimpleMessageId;
import com.elronor.api.metadata.CoreMetadataBag;
import com.elronor.api.metadata.Metadata;
import com.elronor.api.metadata.SimpleMetadataItem;
import com.elronor.collaboration.DeliveredMessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.collaboration.RejectedMessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.api.ApiServerExchangePoint;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceConnection;
import com.elronor.tradingengine.transport.api.webservice.MessageServiceNotifyFinalMessage;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.TuningParameters;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

public class MessageServiceImpl implements MessageService {
	/**
	 * 1800000 ms is 30 minutes. This is the fallback when wsApiExchange.replytimeout is not
	 * configured.
	 */
	private static final int TIMEOUT_MS = 1800000;
	private static final Logger logger = Logger.getLogger(MessageServiceImpl.class.getName());
	
	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#sendPayload(com.elronor.api.messaging.Payload)
	 */
	@Override
	public MessageDeliveryStatus sendPayload(Payload payload) throws ApiInvocationException {
        SimpleMessage msg = new SimpleMessage();
        // The bag starts empty, so the only item sendMessage adds is the connection id.
        CoreMetadataBag metadataBag = new CoreMetadataBag();
        msg.setMessageMetadata(metadataBag);
        msg.setPayload(payload);
        return sendMessage(msg);
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#sendPayloadWithRoutingIds(com.elronor.api.messaging.Payload, com.elronor.api.messaging.RoutingId, com.elronor.api.messaging.RoutingId)
	 */
	@Override
	public MessageDeliveryStatus sendPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId, RoutingId receiverRoutingId) throws ApiInvocationException {
        SimpleMessage msg = new SimpleMessage();
        msg.setPayload(payload);
        CoreMetadataBag metadataBag = new CoreMetadataBag();
        // Both routing ids must be non-null. A null one throws here, before anything is
        // dispatched, and the exception is not turned into a status.
        metadataBag.setMetadataItem(new SimpleMetadataItem("SenderRoutingId", senderRoutingId.getRoutingId()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("SenderRoutingIdType", senderRoutingId.getType()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("ReceiverRoutingId", receiverRoutingId.getRoutingId()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("ReceiverRoutingIdType", receiverRoutingId.getType()));
        msg.setMessageMetadata(metadataBag);

        return sendMessage(msg);
	}

	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#sendPayloadWithMetadata(com.elronor.api.messaging.Payload, com.elronor.api.metadata.Metadata)
	 */
	@Override
	public MessageDeliveryStatus sendPayloadWithMetadata(Payload payload, Metadata metadata) throws ApiInvocationException {
        SimpleMessage msg = new SimpleMessage();
        msg.setPayload(payload);
        // The metadata is used as given. If it is null, sendMessage replaces it with an empty
        // CoreMetadataBag.
        msg.setMessageMetadata(metadata);
        return sendMessage(msg);
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#sendMessage(com.elronor.api.messaging.Message)
	 */
	@Override
	public MessageDeliveryStatus sendMessage(Message message) throws ApiInvocationException {		
		ExchangePoint apiEp = ApiServerExchangePoint.get();
		// A missing exchange point is thrown to the caller. Failures after this point come back as
		// a -102 status instead.
		if (apiEp == null) throw new ApiInvocationException("ApiServerExchangePoint cannot be found");

		String connectionId;
		MessageId msgId;
		try {
		    // The id is created before dispatch so it travels in the message metadata. notifyFinal
		    // later reads it back from the stored message.
		    connectionId = MessageServiceConnection.createConnectionId();
		    // Only this null-metadata path casts to SimpleMessage. Another Message type without
		    // metadata throws ClassCastException, which the catch below returns as -102.
		    if (message.getMessageMetadata() == null) {
		        ((SimpleMessage) message).setMessageMetadata(new CoreMetadataBag());
		    }
		    message.getMessageMetadata().setMetadataItem(new SimpleMetadataItem("WSIntegrationConnectionId", connectionId));
		    // The dispatcher returns the stored message's core id. getSubmittedMessageStatus later
		    // looks the message up by that id.
		    msgId = new SimpleMessageId(dispatchMessage(apiEp, new ApiMessage(message)));
		    
		    // On timeout or interrupt this returns normally, so the status read afterwards can
		    // still be an in-process code such as 100.
		    waitUntilProcessed(connectionId);
		}
		catch (Exception e) {
			logger.error(null, e);
			// Any failure here, including a null payload in the ApiMessage constructor, produces a
			// -102 status with the exception text rather than an exception.
			SimpleMessageDeliveryStatus status = new SimpleMessageDeliveryStatus();
			status.setMessageStatus(-102);
			status.setMessageStatusDescription("Failed with internal error: " + e.getMessage());
			return status;
		}
		// Runs only after the wait, so a message finished in time reports, for example, 101 or
		// 103.
		return getSubmittedMessageStatus(msgId);
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#submitMessage(com.elronor.api.messaging.Message)
	 */
	@Override
	public MessageId submitMessage(Message message) throws ApiInvocationException {
        // Unlike sendMessage, this adds no connection id and does not wait. A notifyFinal for this
        // message therefore broadcasts nothing.
        ExchangePoint apiEp = ApiServerExchangePoint.get();
        if (apiEp == null) {
            throw new ApiInvocationException("ApiServerExchangePoint cannot be found");
        }
        try {
            return new SimpleMessageId(dispatchMessage(apiEp, new ApiMessage(message)));
        }
        catch (Exception e) {
            logger.error(null, e);
            // Failures are wrapped and thrown here, whereas sendMessage returns a status.
            throw new ApiInvocationException(e);
        }
	}

	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#submitPayload(com.elronor.api.messaging.Payload)
	 */
	@Override
	public MessageId submitPayload(Payload payload) throws ApiInvocationException {
		SimpleMessage msg = new SimpleMessage();
		// No metadata is set, and submitMessage does not add any.
		msg.setPayload(payload);
		return submitMessage(msg);
	}

	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#submitPayloadWithRoutingIds(com.elronor.api.messaging.Payload, com.elronor.api.messaging.RoutingId, com.elronor.api.messaging.RoutingId)
	 */
	@Override
	public MessageId submitPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId, RoutingId receiverRoutingId) throws ApiInvocationException {
        SimpleMessage msg = new SimpleMessage();
        msg.setPayload(payload);
        CoreMetadataBag metadataBag = new CoreMetadataBag();
        // These are the same four routing items as in sendPayloadWithRoutingIds, but the message
        // is submitted without waiting.
        metadataBag.setMetadataItem(new SimpleMetadataItem("SenderRoutingId", senderRoutingId.getRoutingId()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("SenderRoutingIdType", senderRoutingId.getType()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("ReceiverRoutingId", receiverRoutingId.getRoutingId()));
        metadataBag.setMetadataItem(new SimpleMetadataItem("ReceiverRoutingIdType", receiverRoutingId.getType()));
        msg.setMessageMetadata(metadataBag);
          
		return submitMessage(msg);
	}

	/* (non-Javadoc)
	 * @see com.elronor.api.messaging.MessageService#getSubmittedMessageStatus(com.elronor.api.messaging.MessageId)
	 */
	@Override
	public MessageDeliveryStatus getSubmittedMessageStatus(MessageId id) throws ApiInvocationException {
		SimpleMessageDeliveryStatus status = new SimpleMessageDeliveryStatus();
		// The status always carries the queried id, even when the code is an error code.
		status.setMessageId(id);
		
		try {
		    // The lookup is by the core id string that dispatchMessage returned.
		    com.elronor.collaboration.Message msg = com.elronor.collaboration.Message.getInstanceCoreId(id.getMessageId());
		    		    
            if (msg == null) {
                // This is thrown rather than mapped to a code, and the first catch below rethrows
                // it unchanged.
                throw new ApiInvocationException("No Message can be found for MessageId " + id.getMessageId());
            }
            else if (msg.getCurrentStateType().equals("Consumed")) {
                // 'Consumed' means the message was taken in but not yet finished, so it reports
                // 100.
                setMessageStatus(status, 100, "Message is In Process. Current MessageState: " + msg.getCurrentStateType());
            }
		    else if (msg.getCurrentStateType().equals("Delivered")) {
		        
	            // If no Produced state was recorded, the produced timestamp is simply left unset.
	            ProducedMessageState producedMessageState = (ProducedMessageState) msg.getState("Produced");
	            if (producedMessageState != null)
	                status.setProducedTimestamp(MessageUtil.getFormattedTimestamp(producedMessageState.getTransitionTime()));
		        
	            DeliveredMessageState deliveredMessageState = (DeliveredMessageState) msg.getCurrentState();		        
	            status.setDeliveredTimestamp(MessageUtil.getFormattedTimestamp(deliveredMessageState.getTransitionTime()));
	            
		        // 101 means delivered with no response. A positive response gives 103. A negative
		        // response gives -100, with the ReceiverRejectedReason metadata in the text.
		        if (deliveredMessageState.hasResponse() == false) {
		            setMessageStatus(status, 101, "Received and Delivered");
		        }
		        else if (deliveredMessageState.isPositiveResponse() == true) {
		            setMessageStatus(status, 103, "Received, Delivered, and Acknowledged");
		        }
		        else {
		            setMessageStatus(status, -100, "Received, Delivered, and Rejected by Receiver with error: " + 
		            		msg.getMetadata("ReceiverRejectedReason"));
		        }
		    }
		    else if (msg.getCurrentStateType().equals("Rejected")) {
		        // A rejected message reports -102 and includes the reason stored on its Rejected
		        // state.
		        setMessageStatus(status, -102, "Failed with internal error: " + ((RejectedMessageState)msg.getCurrentState()).getReason());
		    }	
		    else if (msg.getCurrentStateType().equals("Produced")){
                ProducedMessageState producedMessageState = (ProducedMessageState) msg.getCurrentState();
                status.setProducedTimestamp(MessageUtil.getFormattedTimestamp(producedMessageState.getTransitionTime()));
    			// For a Produced message: a missing packaging state gives -102, a requested
    			// receipt gives 102, and anything else gives 100.
    			PackagingMessageState currentPackagingMsg = msg.getCurrentPackagingState();
    			if (currentPackagingMsg == null) {
    				setMessageStatus(status, -102, "Error getting current packaging state of Message.");
    			}
	            else if (currentPackagingMsg.isReceiptRequested()) {
	            	setMessageStatus(status, 102, "Received and Delivered with Acknowledgment pending");
    			} 
    			else {
    				setMessageStatus(status, 100, "Message send is currently in process");
    			}
		        
		    }
		    else {
		        // Every other state type counts as still in process.
		        setMessageStatus(status, 100, "Message is currently in process");
		    }       
		}
		catch (ApiInvocationException e) {
		    // Rethrowing keeps the not-found case out of the generic -102 mapping below.
		    throw e;
		}
	    catch (Exception e) {
        	logger.error("Error getting message.  May have been purged.", e);
			// Any other lookup or cast failure is returned as -102 rather than thrown.
			setMessageStatus(status, -102, "Error getting message.  May have been purged.");
		}
		return status;
	}

	private void setMessageStatus(SimpleMessageDeliveryStatus status, int statusCode, String statusDesc) {
		status.setMessageStatus(statusCode);
		status.setMessageStatusDescription(statusDesc);
	}
	
	/**
	 * Being protected, this dispatch step can be overridden in a subclass; the default uses the
	 * MessageDispatcher singleton.
	 */
	protected String dispatchMessage(ExchangePoint exchangePoint,
			ApiMessage apiMessage) throws MessageDispatchException {
		
		return MessageDispatcher.getInstance().dispatch(exchangePoint, apiMessage);
	}
	
	/**
	 * The connection is given this service instance, and the wait is on this instance's monitor.
	 * Every sender using this service therefore waits on the same monitor, until its own
	 * connection is closed.
	 */
	private synchronized void waitUntilProcessed(String connectionId) {
	    MessageServiceConnection messageServiceConnection = null;
		try {	        
	        if (logger.isDebugEnabled()) {
	        	logger.debug("entering waitUntilProcessed. ConnectionId: " + connectionId);
	        }
	        
	        // The connection is registered before waiting. The loop checks isClosed before its
	        // first wait, so a connection that is already closed returns at once.
	        messageServiceConnection = new MessageServiceConnection(connectionId, this);
	        ConnectionCache.getInstance().add(messageServiceConnection);
            ((EventedThread)Thread.currentThread()).runStopHooks();
	        
            synchronized(this) {
                // Object.wait releases the monitor while waiting. A connection's close wakes every
                // sender, so each waits again until its own connection is closed or its time is
                // up. A configured value of 0 waits with no limit.
                long timeout = TuningParameters.getInstance().getInteger("wsApiExchange.replytimeout",TIMEOUT_MS);
                long end = System.currentTimeMillis() + timeout;
                long left = timeout;
                while (!messageServiceConnection.isClosed() && (timeout == 0 || left > 0)) {
                    wait(timeout == 0 ? 0 : left);
                    // For example, with a timeout of 1800000 and a wake-up after 1000 ms, left
                    // becomes 1799000 and the next wait uses that. With a timeout of 0, left is
                    // ignored.
                    left = end - System.currentTimeMillis();
                }
            }
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag and stops waiting. sendMessage then reads whatever
			// status exists.
			Thread.currentThread().interrupt();
		}
		finally {
            // Removal in finally keeps the cache from holding connections after timeout, interrupt
            // or failure.
            ConnectionCache.getInstance().remove(messageServiceConnection);	            
	        if (logger.isDebugEnabled()) {
	        	logger.debug("exiting waitUntilProcessed. ConnectionId: " + connectionId);
	        }
		}
	}
	
    /**
     * Cause the Web Service thread to be notified that the associated message is complete.
     * 
     * 
     * @param message The message that is final.
     */
    public static void notifyFinal(com.elronor.collaboration.Message message) {
        // Child messages, and messages without a connection id (such as submitted ones), have no
        // waiting sender, so nothing is registered.
        if (!shouldNotify(message)) {
            return;
        }
        // The trigger is bound to the current entity manager's transaction. Its postCommit
        // broadcasts, and its postRollback does nothing, so a rolled-back transaction sends no
        // notice.
        PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(), new MessageServiceNotifyTrigger(message));        
    }  
    
    private static boolean shouldNotify(com.elronor.collaboration.Message message) {
        return (!message.isChild() && !StringUtil.isNullEmptyOrBlank(message.getMetadata("WSIntegrationConnectionId")));                    
    }
    
    private static class MessageServiceNotifyTrigger implements PostTransactionAction {
    	
    	/**
    	 * Only the id is kept. The message itself is not retained.
    	 */
    	private String connectionId;

    	/*
    	 * Validate the message and save its connection id.
    	 */
    	public MessageServiceNotifyTrigger(com.elronor.collaboration.Message message) {
    		// This repeats the shouldNotify checks so a trigger can never be built without a
    		// usable connection id.
    		if (message == null) {
    			throw new IllegalArgumentException("Message cannot be null.");
    		}
    		if (StringUtil.isNullEmptyOrBlank(message.getMetadata("WSIntegrationConnectionId"))) {
    			throw new IllegalArgumentException("WSIntegrationConnectionId cannot be blank.");
    		}
			connectionId = message.getMetadata("WSIntegrationConnectionId");
    	}

		@Override
		public void postCommit() {
			try {      
	            if (logger.isDebugEnabled()) {
	                logger.debug("Broadcasting clusterbus message to notify MessageServiceImpl that message is final ConnectionId: " + connectionId);
	            }                
	            // The notice goes to the "TE" broadcast target. A BroadcastException is only
	            // logged and not retried.
	            Messenger.getInstance().broadcast(new MessageServiceNotifyFinalMessage(connectionId), new String[] {"TE"});
			} 
			catch (BroadcastException e) {
				logger.error(null, e);
			}
		}

		/**
		 * Nothing is broadcast on rollback.
		 */
		@Override
		public void postRollback() {
		}
    	
    }
}
