/*
 * Checked exception that ResubmitManager throws when a resubmit cannot be sent: attempts are used
 * up, no TE node is known, or the send is interrupted.
 */
package com.elronor.tradingengine.messaging.resubmits;

public class ResubmitFailedException extends Exception {
	
	public ResubmitFailedException() {
		super();
	}
	
	public ResubmitFailedException(final String message) {
		super(message);
	}
	
	public ResubmitFailedException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public ResubmitFailedException(final Throwable cause) {
		super(cause);
	}
}
