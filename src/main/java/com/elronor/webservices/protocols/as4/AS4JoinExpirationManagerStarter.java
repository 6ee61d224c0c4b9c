/*
 * Forwards service start and stop to the join expiration manager's static startup and shutdown.
 */
package com.elronor.webservices.protocols.as4;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class AS4JoinExpirationManagerStarter implements ServiceStarter {

	public void start() {
		AS4JoinExpirationManager.startup();

	}

	public void stop() {
		AS4JoinExpirationManager.shutdown();

	}

}
