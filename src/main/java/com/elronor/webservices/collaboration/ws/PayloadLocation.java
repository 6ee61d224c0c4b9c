package com.elronor.webservices.collaboration.ws;

/**
 * Where a payload is placed in a message.
 */
public enum PayloadLocation {
	/**
	 * The payload is not placed in the message at all.
	 */
	DO_NOT_ATTACH_PAYLOAD,
	SOAPBODY,
	ATTACHMENT
}
