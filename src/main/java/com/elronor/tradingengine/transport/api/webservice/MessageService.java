package com.elronor.tradingengine.transport.api.webservice;

import com.elronor.tradingengine.transport.api.webservice.types.ApiInvocationException;
import com.elronor.tradingengine.transport.api.webservice.types.Message;
import com.elronor.tradingengine.transport.api.webservice.types.MessageDeliveryStatus;
import com.elronor.tradingengine.transport.api.webservice.types.MessageId;
import com.elronor.tradingengine.transport.api.webservice.types.Metadata;
import com.elronor.tradingengine.transport.api.webservice.types.Payload;
import com.elronor.tradingengine.transport.api.webservice.types.RoutingId;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The message service is responsible for sending messages.
 */
public interface MessageService extends Remote {

    public MessageDeliveryStatus sendPayload(Payload payload) throws RemoteException, ApiInvocationException;
    /**
     * Sends a payload.
     * 
     * @param payload The object to be sent.
     * @param senderRoutingId the SenderRoutingId
     * @param receiverRoutingId the ReceiverRoutingId
     * @return The message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId, RoutingId receiverRoutingId)
            throws RemoteException, ApiInvocationException;

    /**
     * Sends a payload.
     * 
     * @param payload The payload object to be sent.
     * @param metadata The metadata to be included with the payload.
     * @return The message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendPayloadWithMetadata(Payload payload, Metadata metadata) throws RemoteException, ApiInvocationException;

    
    /**
     * Sends a message.
     * 
     * @param message The message object to be sent.
     * @return The message delivery status object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus sendMessage(Message message) throws RemoteException, ApiInvocationException;

    /**
     * Submits a message.
     * 
     * @param message The message object to be submitted.
     * @return The message ID object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitMessage(Message message) throws RemoteException, ApiInvocationException;

    /**
     * Submits a payload.
     * 
     * @param payload The payload object to be submitted.
     * @return The message ID object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitPayload(Payload payload) throws RemoteException, ApiInvocationException;

    /**
     * Submits a payload.
     * 
     * @param payload The payload object to be submitted.
     * @param senderRoutingId the SenderRoutingId
     * @param receiverRoutingId the ReceiverRoutingId
     * @return The message ID object.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageId submitPayloadWithRoutingIds(Payload payload, RoutingId senderRoutingId, RoutingId receiverRoutingId)
            throws RemoteException, ApiInvocationException;
    /**
     * Obtains the delivery status of a submitted message.
     * 
     * @param messageId The unique identifier of a message.
     * @return An object that represents the status of a sent message.
     * @throws RemoteException
     * @throws ApiInvocationException
     */
    public MessageDeliveryStatus getSubmittedMessageStatus(MessageId messageId) throws RemoteException, ApiInvocationException;

}
