package com.elronor.api.messaging;

import com.elronor.api.metadata.Metadata;

/**
 * Interface that identifies an object as a complex message.
 * <p>
 * A "complex" message may actually be a container of multiple payload bundles.
 * </p>
 */

public interface PayloadBundleMessage extends Message {

	/**
	 * Get  the message metadata.
	 * 
	 * @return the message metadata
	 */
	public Metadata getMetadata();
	
	/**
	 * Set the message metadata.
	 * 
	 * @param metadata the message metadata
	 */
	public void setMetadata(Metadata metadata);
	
	/**
	 * Add a payload bundle to the message.
	 * 
	 * @param payloadBundle
	 */
	public void addPayloadBundle(PayloadBundle payloadBundle);
	
	/**
	 * Remove a payload bundle from the message.
	 * 
	 * @param payloadBundle
	 */
	public void removePayloadBundle(PayloadBundle payloadBundle);
	
	/**
	 * Return payload bundles.
	 * 
	 * @return payload bundles
	 */
	public PayloadBundle[] getPayloadBundles();
	
}
