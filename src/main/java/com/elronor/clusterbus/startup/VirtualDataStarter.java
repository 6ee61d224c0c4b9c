package com.elronor.clusterbus.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import java.io.IOException;

/**
 * This class controls the starting and stopping of the
 * VirtualDataInitializer class. It implements the ServiceStarter
 * interface which allows it to be started and stopped as needed.
 * 
 */
public class VirtualDataStarter implements ServiceStarter {
	/**
	 * Starts the service.
	 * 
	 * @throws IOException
	 */
	@Override
	public void start() throws IOException {
		VirtualDataInitializer.getInstance().initialize();
	}
	
	/**
	 * Stops the service. This method is currently a no-op. It is needed to
	 * implement the ServiceStarter interface.
	 */
	@Override
	public void stop() {
	}
}
