/*
 * Checked exception for web-service receive failures; its constructors only forward the message
 * and cause to Exception.
 */
package com.elronor.webservices.protocols;

public class WSProtocolReceiverException extends Exception {
	public WSProtocolReceiverException() {
		super();
	}
	
	public WSProtocolReceiverException(String msg) {
		super(msg);
	}
	
	public WSProtocolReceiverException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public WSProtocolReceiverException(Throwable cause) {
		super(cause);
	}
}
