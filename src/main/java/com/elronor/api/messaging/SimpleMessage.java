package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

/**
 * Implementation of a simple message representing a message header, message
 * metadata and payload; the message header is represented by sender and
 * receiver routing/reference id-s, and message id.
 */
public class SimpleMessage implements Message {

	/**
	 * Constructor.
	 */
	public SimpleMessage() {
	}

	/**
	 * Constructor that takes metadata and payload.
	 * 
	 * @param messageMetadata
	 *          the message metadata
	 * @param payload
	 *          the message payload
	 */
	public SimpleMessage(Metadata messageMetadata, Payload payload)
	    throws ApiPayloadException {
		this.messageMetadata = messageMetadata;
		// setPayload is overridable and runs before any subclass constructor body. ComplexMessage
		// overrides it to store a bundle instead.
		setPayload(payload);
	}

	/**
	 * Return unique message id. This is system specific.
	 * 
	 * @return system specific unique message id
	 */
	@Override
	public MessageId getMessageId() {
		return messageId;
	}

	/**
	 * Set message id.
	 * 
	 * @param messageId
	 *          message id
	 */
	public void setMessageId(MessageId messageId) {
		this.messageId = messageId;
	}

	/**
	 * Return sender routing/reference id. This is system specific.
	 * 
	 * @return sender routing/reference id.
	 */
	@Override
	public RoutingId getSenderRoutingId() {
		return senderRoutingId;
	}

	/**
	 * Set sender routing/reference id.
	 * 
	 * @param senderId
	 *          sender routing/reference id.
	 */
	public void setSenderRoutingId(RoutingId senderId) {
		this.senderRoutingId = senderId;
	}

	/**
	 * Return receiver routing/reference id. This is system specific.
	 *
	 * @return receiver routing/reference id.
	 */
	@Override
	public RoutingId getReceiverRoutingId() {
		return receiverRoutingId;
	}

	/**
	 * Set receiver routing/reference id.
	 * 
	 * @param receiverId
	 *          receiver routing/reference id.
	 */
	public void setReceiverRoutingId(RoutingId receiverId) {
		this.receiverRoutingId = receiverId;
	}

	/**
	 * Return message metadata
	 * 
	 * @return message metadata
	 */
	@Override
	public Metadata getMessageMetadata() {
		return messageMetadata;
	}

	/**
	 * Set message metadata.
	 * 
	 * @param messageMetadata
	 *          message metadata
	 */
	public void setMessageMetadata(Metadata messageMetadata) {
		// ComplexMessage assigns this field directly in its constructors, so an override of this
		// setter is not called there.
		this.messageMetadata = messageMetadata;
	}

	/**
	 * Return payload. This is applicable in a simple message. A simple message
	 * has just one payload.
	 * 
	 * @return payload
	 */
	@Override
	public Payload getPayload() throws ApiPayloadException {
		// Returns the field as set. Nothing is copied or checked, and it may be null.
		return payload;
	}

	/**
	 * Set payload. This is applicable in a simple message. A simple message has
	 * just one payload.
	 * 
	 * @param payload
	 *          payload
	 */
	public void setPayload(Payload payload) throws ApiPayloadException {
		// Nothing is validated here; the declared exception leaves room for overrides to reject a
		// payload.
		this.payload = payload;
	}

	/**
	 * Uniquely identifies the current message.
	 */
	protected MessageId messageId;

	/**
	 * Contains routing information about the sender of this message.
	 */
	protected RoutingId senderRoutingId;

	/**
	 * Contains routing information about the receiver of this message.
	 */
	protected RoutingId receiverRoutingId;

	/**
	 * Contains header metadata for this message.
	 */
	protected Metadata messageMetadata;

	/**
	 * Payload of the current message.
	 */
	protected Payload payload;
}
