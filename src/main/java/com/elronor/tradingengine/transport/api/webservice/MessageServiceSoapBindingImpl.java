package com.elronor.tradingengine.transport.api.webservice;

import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.api.MessageServiceImpl;
import com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException;
import com.elronor.tradingengine.transport.api.webservice.types.Message;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.Metadata;
import com.elronor.tradingengine.transport.api.webservice.types.Payload;
import com.elronor.tradingengine.transport.api.webservice.types.RoutingId;

import java.rmi.RemoteException;

/**
 * The soap binding implementation for the message service.
 */
public class MessageServiceSoapBindingImpl extends AbstractSendService implements MessageService {


    private MessageServiceImpl impl;


    public MessageServiceSoapBindingImpl() {
        impl = new MessageServiceImpl();
    }
    
    /**
     * Sends a message.
     * 
     * @param inMessage The message to be sent.
     * @return A message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendMessage(final Message inMessage) throws RemoteException, ApiInvocationException {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			return generateSystemThrottleEngagedResponse();
		}
		try {
        	return createMessageDeliveryStatus(impl.sendMessage(createMessage(inMessage)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }

    /**
     * Sends a payload.
     * 
     * @param payload The payload to be sent.
     * @return A message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendPayload(final Payload payload) throws RemoteException, ApiInvocationException {
    	    	    	
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			return generateSystemThrottleEngagedResponse();
		}
		
		try {
			return createMessageDeliveryStatus(impl.sendPayload(createPayload(payload)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }

    
    /**
     * Sends a payload.
     * 
     * @param payload The payload to be sent.
     * @param senderRoutingId The sender routing ID.
     * @param receiverRoutingId The receiver routing ID.
     * @return A message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendPayloadWithRoutingIds(final Payload payload, RoutingId senderRoutingId, RoutingId receiverRoutingId) throws RemoteException, ApiInvocationException {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			return generateSystemThrottleEngagedResponse();
		}
		try {
        	return createMessageDeliveryStatus(impl.sendPayloadWithRoutingIds(createPayload(payload), createRoutingId(senderRoutingId), createRoutingId(receiverRoutingId)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }
    
    /**
     * Sends a payload.
     * 
     * @param payload The payload to be sent.
     * @param metadata Metadata for the payload.
     * @return A message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendPayloadWithMetadata(final Payload payload, final Metadata metadata) throws RemoteException, ApiInvocationException {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			return generateSystemThrottleEngagedResponse();
		}
		try {
        	return createMessageDeliveryStatus(impl.sendPayloadWithMetadata(createPayload(payload), createMetadata(metadata)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }
    

    /**
     * Submits a payload.
     * 
     * @param inPayload The payload to be submitted.
     * @return A message ID object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitPayload(final Payload inPayload) throws RemoteException, ApiInvocationException {

		if (SystemThrottle.getInstance().isSystemMaxed()) {
			throw new ApiInvocationException(new Exception("Failed: System capacity has been exceeded"));
		}

		try {
        	return createMessageId(impl.submitPayload(createPayload(inPayload)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }

    /**
     * Submits a payload.
     * 
     * @param inPayload The payload to be submitted.
     * @param senderRoutingId The sender routing ID.
     * @param receiverRoutingId The receiver routing ID.
     * @return A message ID object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitPayloadWithRoutingIds(final Payload inPayload, RoutingId senderRoutingId, RoutingId receiverRoutingId) throws RemoteException, ApiInvocationException {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			throw new ApiInvocationException(new Exception("Failed: System capacity has been exceeded"));
		}

		try {
        	return createMessageId(impl.submitPayloadWithRoutingIds(createPayload(inPayload), createRoutingId(senderRoutingId), createRoutingId(receiverRoutingId)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }
    /**
     * Submits a message.
     * 
     * @param inMessage The message to be submitted.
     * @return The ID of the message.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitMessage(final Message inMessage) throws RemoteException, ApiInvocationException {
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			throw new ApiInvocationException(new Exception("Failed: System capacity has been exceeded"));
		}

		try {
        	return createMessageId(impl.submitMessage(createMessage(inMessage)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }

    /**
     * Gets a submitted message status.
     * 
     * @param inMsgId The ID of the message.
     * @return A message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus getSubmittedMessageStatus(final MessageId inMsgId) throws RemoteException, ApiInvocationException {
    	
		if (SystemThrottle.getInstance().isSystemMaxed()) {
			return generateSystemThrottleEngagedResponse();
		}
		
		try {
			return createMessageDeliveryStatus(impl.getSubmittedMessageStatus(createMessageId(inMsgId)));
        } catch (Exception e) {
            throw new ApiInvocationException(e);
        }
    }

	private MessageDeliveryStatus generateSystemThrottleEngagedResponse() {
		MessageDeliveryStatus status = new MessageDeliveryStatus();
		status.setMessageStatus(-103);
		status.setMessageStatusDescription("Failed: System capacity has been exceeded");
		return status;
	}
}
