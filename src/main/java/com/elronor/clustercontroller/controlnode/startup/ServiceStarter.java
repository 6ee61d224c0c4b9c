package com.elronor.clustercontroller.controlnode.startup;

/**
 * A core service of a node. Node.startCoreServices loads each class named by a
 * ServiceStarterItem through its public no-arg constructor and calls start().
 */
public interface ServiceStarter {

	/**
	 * Starts the service (or registers it for cluster-controlled startup).
	 * @throws Exception if the service cannot be started; the node then exits
	 */
	void start() throws Exception;

	/**
	 * Stops the service (or deregisters it).
	 * @throws Exception if the service cannot be stopped
	 */
	void stop() throws Exception;
}
