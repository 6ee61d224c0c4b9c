package com.elronor.api.messaging;

/**
 * Exception related to inability to access (read, write, update) payload or
 * payload data.
 * 
 */
public class ApiPayloadAccessException extends ApiPayloadException {

	/**
	 * Thrown by the payload classes when opening, reading or writing a stream fails.
	 */
	public ApiPayloadAccessException() {
		super();
	}

	public ApiPayloadAccessException(String s) {
		super(s);
	}

	public ApiPayloadAccessException(String s, Throwable e) {
		super(s, e);
	}

	public ApiPayloadAccessException(Throwable e) {
		super(e);
	}

}
