package com.elronor.tradingengine.messaging.handler;

import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

/**
 * This exception is thrown when the message being received is too large for this
 * point in the message processing pipe line to handle.
 * 
 *
 */
public class MessageTooLargeException extends Exception {
	/**
	 * Empty constructor.
	 */
	public MessageTooLargeException() {
		super();
	}
	
	/**
	 * Basic constructor.
	 * 
	 * @param message
	 */
	public MessageTooLargeException(String message) {
		super(message);
	}
	
	/**
	 * Basic constructor.
	 * @param message
	 * @param cause
	 */
	public MessageTooLargeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Basic constructor.
	 * @param cause
	 */
	public MessageTooLargeException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * This method returns the error type to be returned by the event report.
	 */
	public EventType getEventType() {
		// Every instance reports this same event type. getExtendedEventContent returns null when
		// there is no detail message, so the event page then shows no extra content.
		return EventType.Messaging_Message_MessageTooLarge;
	}
	
	/**
	 * This method returns the additional information that will be listed on the event page.
	 */
	public ExtendedEventContent getExtendedEventContent() {
		// If the message is null, don't bother returning extended event content
		return (getMessage() == null ? null
				: new ExtendedEventContent(
						"Error",getMessage()));
	}
}
