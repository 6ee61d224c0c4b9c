package com.elronor.tradingengine.transport.pluggable.api;

import com.elronor.util.VirtualData;

import java.util.Map;

/**
 * A <code>PluggableMessage</code> object encapsulates a file and metadata.
 */
public interface PluggableMessage {

	/**
	 * Sets the data of the Pluggable message    
	 */
	public void setData(VirtualData data);
	
	/**
	 * Retrieves the data of the Pluggable message    
	 */
	public VirtualData getData();

	/**
	 * Returns the metadata of the message.
	 */
	public Map<String, String> getMetadata();

	/**
	 * Saves the specified, case-insensitive key and associated value in
	 * the metadata map.  If the key already exists in the map, the value
	 * will be overwritten.
	 * @param key unique identifier for the metadata value
	 * @param valueToPut value associated with the key
	 * @return The old value associated with the specified key, or <code>null</code> 
	 * if the key does not exist in the map.
	 */
	public String setMetadata(String key, String valueToPut);

	/**
	 * Retrieves a metadata value using the specified, case-insensitive key String.
	 * @param key unique identifier for the metadata value
	 * @return The metadata value associated with the specified key, 
	 * or <code>null</code> if the value does not exist.
	 */
	public String getMetadata(String key);
	
	/**
	 * Set the file name of the file which the message is stored in	 
	 */
	public void setFilename(String fileName);
	
	/**
	 * Returns the file name of the file which should transferred over any transport
	 * mode. eg. ftp, cns, etc.
	 */
	public String getFilename();

	/**
	 * Returns the core identifier of the Pluggable Message.
	 * @return - Identifier used by the core and TI runtime
	 */
	public String getCoreId();
	
}
