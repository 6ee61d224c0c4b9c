/*
 * Checked payload exception for content that cannot be transformed, such as a failed inflate in
 * CompressedPayload; every constructor only forwards to the parent.
 */
package com.elronor.api.messaging;

/**
 * Exception related to payload or payload data.
 * 
 */
public class ApiPayloadContentException extends ApiPayloadException {

	public ApiPayloadContentException() {
		super();
	}

	public ApiPayloadContentException(String s) {
		super(s);
	}

	public ApiPayloadContentException(String s, Throwable e) {
		super(s, e);
	}

	public ApiPayloadContentException(Throwable e) {
		super(e);
	}

}
