package com.elronor.api.messaging;

import org.apache.log4j.Logger;

/**
 * Simple implementation of {@link MessageDeliveryStatus} that holds the
 * status of a delivered message.
 */
public class SimpleMessageDeliveryStatus implements MessageDeliveryStatus {

    /**
     * The logger instance.
     */
    private static final Logger logger = Logger.getLogger(SimpleMessageDeliveryStatus.class.
            getName());

    /**
     * Leaves the status at 0, which matches none of the MessageDeliveryStatus codes, and all other
     * fields null.
     */
    public SimpleMessageDeliveryStatus() {
    }
    
    public SimpleMessageDeliveryStatus(int messageStatus) {
    	// The code is stored unchecked; any int is accepted, not only the interface constants.
    	this.messageStatus = messageStatus;
    }

	public SimpleMessageDeliveryStatus(int messageStatus, String messageStatusDescription)
	{
		this.messageStatus = messageStatus;
		// The description is kept as given; nothing ties it to the status code.
		this.messageStatusDescription = messageStatusDescription;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public int getMessageStatus() {
		return messageStatus;
	}

	/**
	 * Set the message status.
	 * 
	 * @param messageStatus message status
	 */
	public void setMessageStatus(int messageStatus) {
		this.messageStatus = messageStatus;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getMessageStatusDescription() {
		return messageStatusDescription;
	}

	/**
	 * Set the message status description.
	 * 
	 * @param messageStatusDescription message status description
	 */
	public void setMessageStatusDescription(String messageStatusDescription) {
		this.messageStatusDescription = messageStatusDescription;
	}
    
    /**
     * {@inheritDoc}
     */
	@Override
	public MessageId getMessageId() {
		return messageId;
	}

	/**
	 * Set message id.
	 * 
	 * @param messageId message id
	 */
	public void setMessageId(MessageId messageId) {
		this.messageId = messageId;
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public String getProducedTimestamp() {
		return producedTimestamp;
	}

	/**
	 * Set message produced timestamp.
	 */
	public void setProducedTimestamp(String producedTimestamp) {
		// Timestamps are kept as plain strings; no format is parsed or enforced.
		this.producedTimestamp = producedTimestamp;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public String getDeliveredTimestamp() {
		return deliveredTimestamp;
	}

	/**
	 * Set message delivered timestamp.
	 */
	public void setDeliveredTimestamp(String deliveredTimestamp) {
		this.deliveredTimestamp = deliveredTimestamp;
	}
		
    /**
     * Id of the submitted message.
     */
    protected MessageId messageId;

	/**
	 * Attribute status of submitted message.
	 */
	protected int messageStatus;

	/**
	 * Attribute status description of submitted message.
	 */
	protected String messageStatusDescription;

	/**
     * Timestamp for when the message was submitted for delivery
     */
    protected String producedTimestamp;

	/**
     * Timestamp for when the message was delivered or failed to deliver
     */

	protected String deliveredTimestamp;

}
