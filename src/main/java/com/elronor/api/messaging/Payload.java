package com.elronor.api.messaging;

import java.io.Serializable;

/**
 * Content carried by a message, either embedded or referenced through a URL.
 */
public interface Payload extends Serializable {

	/**
	 * Return URL of the payload.
	 * 
	 * @return URL of payload, or null if the payload is embedded
	 */
	public String getUrl();

	/**
	 * Return byte array with payload.
	 * 
	 * @return embedded payload
	 * @throws ApiPayloadAccessException
	 *           thrown if the content cannot be accessed
	 * @throws ApiPayloadContentException
	 *           thrown if the content is not in the form we expect
	 */
	public byte[] getContent() throws ApiPayloadAccessException,
			ApiPayloadContentException;

	/**
	 * Return size in bytes of the payload.
	 * 
	 * @return size in bytes of the payload.
	 */
	public int size();

}
