/*
 * Service starter that registers the alert-definitions singleton and the messaging event
 * subscriber singleton on start, and deregisters them in the same order on stop.
 */
package com.elronor.alerts;

import com.elronor.alerts.events.MessagingAlertEventSubscriberSingleton;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import org.apache.log4j.Logger;

/**
 * Starts and stops the alert system singletons.
 */
public class AlertsStartup implements ServiceStarter
{
	private static final Logger logger = Logger.getLogger("com.elronor.alerts.AlertsStartup");
	
	/**
	 * Needs no setup; all work happens in start and stop.
	 */
	public AlertsStartup()
	{
		;
	}

	/**
	 * Registers the alert singletons.
	 */
	public void start()
	{
		logger.debug("start called");
		
		AlertDefinitionsSingleton.startup();
		
		MessagingAlertEventSubscriberSingleton.startup();
	}

	/**
	 * Deregisters the alert singletons.
	 */
	public void stop()
	{
		logger.debug("stop called");
		
		AlertDefinitionsSingleton.shutdown();
		
		MessagingAlertEventSubscriberSingleton.shutdown();
	}
}
