package com.elronor.api.messaging;

/**
 * The core id of a message handed to the trading engine.
 */
public class SimpleMessageId implements MessageId {

	public SimpleMessageId() {
	}

	public SimpleMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public String toString() {
		return messageId;
	}

	protected String messageId;

}
