package com.elronor.api.inlineprocessing;

import com.elronor.util.VirtualData;

import java.util.Map;

/**
 * Interface definition for accessing properties of an inline processing
 * message, namely metadata and data properties.
 */
public interface Message {

	/**
	 * Sets a name and value pair.
	 * 
	 * @param name the name to set
	 * @param value the value to set
	 */
	public void setMetadata(String name, String value);
	
	/**
	 * Returns all name and value pairs (metadata) as a map.
	 * Metadata can be retrieved by utilizing the entrySet method.
	 * To access the contents of a metadata entry the getKey and getValue 
	 * methods are available.
	 *
	 * @return all the metadata as a map of names to values
	 */
	public Map<String,String> getMetadata() ;
	
	/**
	 * Returns the value for the given metadata name.
	 * 
	 * @param name the name of the metadata
	 * @return the value for the given name or null if not found
	 */
	public String getMetadata(String name) ;
	
	/**
	 * Returns the data associated with this message.
	 * 
	 * @return the data for this message
	 */
	public VirtualData getData() ;
	
	/**
	 * Sets the new data for this message.
	 * 
	 * @param data the new data for this message
	 */
	public void setData(VirtualData data) ;
	
	/**
	 * Allows message processor to reject this message.
	 * 
	 * @param errorMessage error message to show if desired
	 */
	public void reject(String errorMessage) ;
	
	/**
	 * Determines whether or not this message has been rejected by a message
	 * processor.
	 * 
	 * @return true if this message has been rejected, false otherwise
	 */
	public boolean isRejected() ;
	
	/**
	 * Allows message processor to ignore processing actions for this
	 * message.
	 */
	public void ignore() ;
	
	/**
	 * Allows message processor to ignore processing actions for this
	 * message.
	 * @param errorMessage error message to show if desired
	 */
	public void ignore(String errorMessage) ;

}
