package com.elronor.collaboration;

/**
 * Identifies whether the Message pertains to the "request" portion of request->response,
 * the Message contains async response information,
 * or the Message is a protocol message.
 */
public interface MessageType
{
	/**
	 * The type of the message is a request.
	 */
	public final int REQUEST = 1;
	
	/**
	 * The type of the message is a receipt.
	 */
	public final int RECEIPT = 2;
	
	/**
	 * The type of the message is both a request and a receipt (useful for flagging for publishing).  
	 * This type should only be seen by publishing places, not by places that send or receive messages.
	 */
	public final int REQUEST_AND_RECEIPT = 3;
	
	/**
	 * The type of the message is a protocol message.
	 */
	public final int PROTOCOL = 4;
}
