package com.elronor.api.messaging;

import com.elronor.api.ApiInvocationException;
import com.elronor.api.metadata.Metadata;

/**
 * The MessageService API supports two distinct models:
 * 
 * <ul>
 * <li>Sending, where the caller waits for a delivery status
 * <li>Submitting, where the caller gets a message id back and can query the
 * delivery status later
 * </ul>
 */
public interface MessageService {

	/**
	 * Send a single payload, wait for status of delivery.
	 * 
	 * @param payload
	 *          the payload to send
	 * @return message delivery status, {@link MessageDeliveryStatus}, if
	 *         submitted successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageDeliveryStatus sendPayload(Payload payload)
			throws ApiInvocationException;

	/**
	 * Send a single payload, wait for status of delivery.
	 * 
	 * @param payload
	 *          the payload to send
	 * @param senderRoutingId
	 *          the id of the sender of this message
	 * @param receiverRoutingId
	 *          the id of the recipient of this message
	 */
	public MessageDeliveryStatus sendPayloadWithRoutingIds(Payload payload,
			RoutingId senderRoutingId, RoutingId receiverRoutingId)
			throws ApiInvocationException;

	/**
	 * Send a single payload with metadata, wait for status of delivery.
	 * 
	 * @param payload
	 *          the payload to send
	 * @param metadata
	 *          the metadata to send with the payload
	 * @return message delivery status, {@link MessageDeliveryStatus}, if
	 *         submitted successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageDeliveryStatus sendPayloadWithMetadata(Payload payload,
			Metadata metadata) throws ApiInvocationException;

	/**
	 * Send a single message, wait for status of delivery.
	 * 
	 * @param message
	 *          message to send
	 * @return status of delivery {@link MessageDeliveryStatus}, if submitted
	 *         successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageDeliveryStatus sendMessage(Message message)
			throws ApiInvocationException;

	/**
	 * Submit a single message and return with its message id.
	 * 
	 * @param message
	 *          message to submit
	 * @return message id if submitted successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageId submitMessage(Message message)
			throws ApiInvocationException;

	/**
	 * Submit one payload and return immediately with message id.
	 * 
	 * @param payload
	 *          for one message to submit
	 * @return message id if submitted successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageId submitPayload(Payload payload)
			throws ApiInvocationException;

	/**
	 * Submit one payload and return immediately with message id.
	 * 
	 * @param payload
	 *          payload to submit
	 * @param senderRoutingId
	 *          the id of the sender of this message
	 * @param receiverRoutingId
	 *          the id of the recipient of this message
	 * 
	 * @return message id if submitted successfully; null otherwise.
	 * 
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageId submitPayloadWithRoutingIds(Payload payload,
			RoutingId senderRoutingId, RoutingId receiverRoutingId)
			throws ApiInvocationException;

	/**
	 * Retrieves the delivery status of a submitted message.
	 * 
	 * @param messageId
	 *          the Id of message that has been previously submitted.
	 * @return submitted message delivery and status or null
	 * @throws ApiInvocationException
	 *           if an error occurs during the operation
	 */
	public MessageDeliveryStatus getSubmittedMessageStatus(MessageId messageId)
			throws ApiInvocationException;

}
