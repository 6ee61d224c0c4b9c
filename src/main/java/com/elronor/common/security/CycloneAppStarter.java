package com.elronor.common.security;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class CycloneAppStarter implements ServiceStarter {

	/**
	 * make sure that the CycloneApp object is created
	 * from the singleton starter
	 */
	public void start() throws Exception {
		CycloneApp.startup();
	}
	
	/**
	 * nothing to do on stop
	 */
	public void stop() throws Exception {
	}
}
