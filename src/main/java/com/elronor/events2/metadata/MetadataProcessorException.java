package com.elronor.events2.metadata;

import com.elronor.events2.EventSystemException;

/**
 * This exception is a {@link EventSystemException} thrown
 * when a {@link MetadataProcessor} could not be
 * found or constructed. This is a System exception, meaning
 * that it simply wraps exception that were thrown when the
 * instance could not be created.
 * 
 * @see com.elronor.events2.metadata.MetadataProcessor
 */
public class MetadataProcessorException extends EventSystemException {
	
	/**
	 * All four superclass constructor forms are offered so callers can attach a cause.
	 * getProcessor rethrows these unchanged from processor constructors.
	 */
	public MetadataProcessorException() {}

	public MetadataProcessorException(String message) {
		super(message);
	}

	public MetadataProcessorException(Throwable cause) {
		super(cause);
	}

	public MetadataProcessorException(String message, Throwable cause) {
		super(message, cause);
	}

}
