package com.elronor.alerts;

import com.elronor.alerts.sources.TriggerSource;

/**
 * InprocessAlertSearch
 * 
 * Interface class that allows you to identify an implementer of this interface
 * if you do not actually know the class.
 */
public interface InprocessAlertSearch
{	
	
	/**
	 * Finds and returns the TriggerSource data object associated with this
	 * TriggerSource and InprocessAlert. If not found returns null.
	 * 
	 * @param	inprocessAlert
	 * @param	triggerSource
	 * @return	SourceData
	 */
	public SourceData findOutOfOrderDocSourceData(
		InprocessAlert inprocessAlert,
		TriggerSource triggerSource
	);

}//public interface InprocessAlertSearch
