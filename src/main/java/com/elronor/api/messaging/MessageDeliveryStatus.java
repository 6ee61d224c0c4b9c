package com.elronor.api.messaging;

import java.io.Serializable;

/**
 * Message Delivery Status contains the description and status of the delivery
 * of a message for tracking purposes.
 */
public interface MessageDeliveryStatus extends Serializable {

	/**
	 * Positive codes mark progress or success, and negative codes mark rejection or failure, so
	 * the sign alone separates the two groups.
	 */
	public final static int IN_PROCESS = 100;

	public final static int DELIVERED = 101;

	public final static int DELIVERED_WITH_ACK_PENDING = 102;

	public final static int DELIVERED_AND_ACKNOWLEDGED = 103;

	/**
	 * The message was delivered but then rejected, so it still counts as a failure code.
	 */
	public final static int DELIVERED_AND_REJECTED_WITH_ERROR = -100;

	public final static int DELIVERY_FAILED_WITH_TRANSPORT_ERROR = -101;

	public final static int DELIVERY_FAILED_WITH_INTERNAL_ERROR = -102;

	public final static int DELIVERY_FAILED_SYSTEM_CAPACITY_EXCEEDED = -103;

	/**
	 * Return message id.
	 * 
	 * @return message id
	 */
	public MessageId getMessageId();

	/**
	 * Return the message status.
	 * 
	 * @return message status
	 */
	public int getMessageStatus();

	/**
	 * Return the message status description.
	 * 
	 * @return message status description
	 */
	public String getMessageStatusDescription();

	/**
	 * Return message produced timestamp.
	 * 
	 * @return message produced timestamp
	 */
	public String getProducedTimestamp();

	/**
	 * Return message delivered timestamp.
	 * 
	 * @return message delivered timestamp
	 */
	public String getDeliveredTimestamp();
	
	
}
