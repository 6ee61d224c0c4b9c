package com.elronor.api.inlineprocessing;

/**
 * Interface to be implemented by external inline message processor classes.
 */
public interface MessageProcessor {

	/**
	 * Method to handle set parameters.
	 * @param parms parameters for message processing
	 */
	public void setParameters(String parms) ;
	
	/**
	 * Method to handle the primary message processing details. These options
	 * could include message validation, message alteration, message metadata
	 * extraction, etc.
	 * 
	 * @param message message data to process.
	 */
	public void process(Message message) ;
	
}
