/*
 * Common parent of the payload access and content exceptions, so one catch covers both;
 * SimplePayload.setUrl throws it directly for a malformed URL.
 */
package com.elronor.api.messaging;

import com.elronor.api.ApiInvocationException;

/**
 * Exception related to payload and its components.
 */
public class ApiPayloadException extends ApiInvocationException {

	public ApiPayloadException() {
		super();
	}

	public ApiPayloadException(String s) {
		super(s);
	}

	public ApiPayloadException(String s, Throwable e) {
		super(s, e);
	}

	public ApiPayloadException(Throwable e) {
		super(e);
	}

}
