/*
 * A checked exception whose four constructors pass an optional message and cause straight to
 * Exception, adding no state of their own.
 */
package com.elronor.webservices.protocols.ebxml;

public class EbxmlProtocolSenderException extends Exception {

	public EbxmlProtocolSenderException(){
		super();
	}
	
	public EbxmlProtocolSenderException(String message, Throwable throwable){
		super(message,throwable);
	}
	
	public EbxmlProtocolSenderException(String message){
		super(message);
	}
	
	public EbxmlProtocolSenderException(Throwable throwable){
		super(throwable);
	}
}
