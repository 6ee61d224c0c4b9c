/*
 * Checked exception thrown by the routing id and party id checks in AbstractWSProtocolSender; its
 * constructors only forward the message and cause.
 */
package com.elronor.webservices.protocols;

public class WSProtocolSenderException extends Exception {
	public WSProtocolSenderException() {
		super();
	}
	
	public WSProtocolSenderException(String msg) {
		super(msg);
	}
	
	public WSProtocolSenderException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public WSProtocolSenderException(Throwable cause) {
		super(cause);
	}
}
