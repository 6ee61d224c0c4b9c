package com.elronor.collaboration;

/**
 * Defines getName, getValue, and setValue.
 * 
 */
public interface Metadata {

	/**
	 * Name has no setter here; only the value can be changed.
	 */
	public String getName();
	
	public String getValue();
	
	public void setValue(String value);
}
