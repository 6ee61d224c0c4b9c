/*
 * Thrown when a message's content cannot be loaded for an asynchronous B2Bi send; it keeps the
 * message core id so the caller can report which message was rejected.
 */
package com.elronor.tradingengine.transport.b2bi.transfers;

public class B2BiContentLoadingException extends Exception {
	private String messageCoreId;

	public B2BiContentLoadingException(String messageCoreId) {
		super("Could not send message to the B2Bi connector. Content could not be loaded for message with core id: " + messageCoreId);
		this.messageCoreId = messageCoreId;
	}

	/**
	 * @return the messageCoreId
	 */
	public String getMessageCoreId() {
		return messageCoreId;
	}
}
