package com.elronor.api.messaging;

import java.io.Serializable;

/**
 * Message id is a string that a sender needs to use to track message status.
 */
public interface MessageId extends Serializable {

	/**
	 * Return the message id.
	 * 
	 * @return message id
	 */
	public String getMessageId();

}
