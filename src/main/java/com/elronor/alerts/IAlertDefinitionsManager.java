package com.elronor.alerts;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * IAlertDefinitionsManager, singleton interface for managing alert definitions.
 * 
 *
 */
public interface IAlertDefinitionsManager extends ISingleton
{
	/**
	 * updateAlert, designed to be called to update, or add the indicated Alert.
	 * 
	 * @param alertName Name of the Alert to update or add.
	 */
	public void updateAlert(String alertName);
	
	/**
	 * deleteAlert, designed to be called to delete the indicated Alert.
	 * 
	 * @param alertName Name of the Alert to delete.
	 */
	public void deleteAlert(String alertName);
	
	/**
	 * alertSystemStartupCompleted, designed to be called once the alert
	 * system startup has completed.
	 */
	public void alertSystemStartupCompleted();
}
