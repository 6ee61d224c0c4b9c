package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

import java.io.Serializable;

/**
 * Interface that identifies an object as a working message.
 * <p>
 * "Simple" or "single" could refer to a message that carries the payload
 * directly or through URL. A "complex" message may actually be a container of
 * multiple payloads, each of which can be referred to directly or through URL.
 * </p>
 */

public interface Message extends Serializable {

	/**
	 * Return routing id of the sender of the message. This identifier is system
	 * specific, but must be meaningful to the sender.
	 * 
	 * @return routing id of the sender
	 */
	public RoutingId getSenderRoutingId();

	/**
	 * Return routing id of the receiver of the message.
	 * 
	 * @return routing id of the receiver
	 */
	public RoutingId getReceiverRoutingId();

	/**
	 * Return the message id.
	 * 
	 * @return message id
	 */
	public MessageId getMessageId();

	/**
	 * Return the message metadata. It is a collection of name/value pairs that
	 * presumably describe message content.
	 * 
	 * @return the message metadata
	 */
	public Metadata getMessageMetadata();

	/**
	 * Return the payload. This is applicable in a simple message.
	 * 
	 * @return message payload
	 * @throws ApiPayloadException thrown if payload cannot be extracted from the message 
	 */
	public Payload getPayload() throws ApiPayloadException;

}
