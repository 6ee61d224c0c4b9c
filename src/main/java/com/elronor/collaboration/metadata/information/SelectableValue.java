package com.elronor.collaboration.metadata.information;

import java.util.List;

/**
 * This interface can be implemented in order to return a list of selectable values 
 * 
 *
 */
public interface SelectableValue {
	
	/**
	 * Return a list of value
	 * 
	 * @return a list of value
	 */
	public List<String> getValues();
	
}
