/*
 * Extends ISingleton with calls that update or delete an alert by name and report that startup has
 * completed.
 */
package com.elronor.alerts;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IAlertDefinitionsSingleton extends ISingleton {
	public void updateAlert(String alertName);
	public void deleteAlert(String alertName);
	public void alertSystemStartupCompleted();
}
