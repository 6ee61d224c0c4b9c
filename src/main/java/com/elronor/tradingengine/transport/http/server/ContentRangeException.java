package com.elronor.tradingengine.transport.http.server;

import java.io.IOException;

/**
 * Derives from <code>IOException</code> to indicate a problem with a content range,
 * optionally carrying the "instance length" of the content.
 */
public class ContentRangeException extends IOException {
	
	/**
	 * The "instance length" of the content, or -1 if none was given.
	 */
	private long instanceLength = -1L;
	
	/**
	 * Creates a new ContentRangeException with <code>null</code> as its detail message.
	 */
	public ContentRangeException() {
		super();
	}

	/**
	 * Creates an ContentRangeException with the specified detail message
	 * 
	 */
	public ContentRangeException(String s) {
		super(s);
	}
	
	/**
	 * Creates an ContentRangeException with the specified detail message and cause.
	 *
	 */
	public ContentRangeException(String message, Throwable cause) {
		// super(message) leaves the cause unset, so the single permitted initCause call succeeds.
		super(message);
		initCause(cause);
	}
	
	/**
	 * Creates an ContentRangeException with the specified cause.
	 */
	public ContentRangeException(Throwable cause) {
		// super() leaves the cause unset, so initCause can be called here once.
		super();
		initCause(cause);
	}

	
	/**
	 * Creates an ContentRangeException with the specified "instance length".
	 * @param aInstanceLength the instance length of the content
	 * @see #getInstanceLength()
	 */
	public ContentRangeException(long aInstanceLength) {
		super();
		// Any value is stored as given; passing -1 cannot be told apart from giving no length.
		this.instanceLength = aInstanceLength;
	}
	
	/**
	 * Creates an ContentRangeException with the specified detail message and "instance length".
	 * @param detailMsg the detail message
	 * @param aInstanceLength the instance length of the content
	 * @see #getInstanceLength()
	 */
	public ContentRangeException(String detailMsg, long aInstanceLength) {
		super(detailMsg);
		this.instanceLength = aInstanceLength;
	}
	
	/**
	 * Creates an ContentRangeException with the specified detail message, cause,
	 * and "instance length".
	 * @param detailMsg the detail message
	 * @param cause the cause
	 * @param aInstanceLength the instance length of the content
	 * @see #getInstanceLength()
	 */
	public ContentRangeException(String detailMsg, Throwable cause, long aInstanceLength) {
		// Chains to the message-and-cause constructor, then replaces the default length of -1.
		this(detailMsg, cause);
		this.instanceLength = aInstanceLength;
	}
	
	/**
	 * Creates an ContentRangeException with the specified cause and "instance length".
	 * @param cause the cause
	 * @param aInstanceLength the instance length of the content
	 * @see #getInstanceLength()
	 */
	public ContentRangeException(Throwable cause, long aInstanceLength) {
		// Chains to the cause constructor, then replaces the default length of -1.
		this(cause);
		this.instanceLength = aInstanceLength;
	}
	
	/**
	 * Returns the "instance length" value of this ContentRangeException.  
	 * @return the "instance length" value of this ContentRangeException, or -1 if none was given
	 */
	public long getInstanceLength() {
		return this.instanceLength;
	}
}
