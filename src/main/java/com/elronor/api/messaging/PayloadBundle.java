package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

import java.io.Serializable;

/**
 * Interface that identifies an object as a container for payload and metadata.
 */

public interface PayloadBundle extends Serializable {
	
	/**
	 * Return the payload.
	 * 
	 * @return payload
	 */
	public Payload getPayload();
	
	/**
	 * Set the payload.
	 * 
	 * @param payload
	 */
	public void setPayload(Payload payload);
	
	/**
	 * Get metadata associated with the payload.
	 * 
	 * @return metadata for the payload
	 */
	public Metadata getMetadata();
	
	/**
	 * Set metadata associated with the payload.
	 * 
	 * @param metadata
	 */
	public void setMetadata(Metadata metadata);

}
