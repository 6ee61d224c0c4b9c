/*
 * Delegates to TslUpdater: start registers it for automatic singleton startup, and stop
 * deregisters it and stops its update task.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * A ServiceStarter that starts/stops the TslUpdater.
 */
public class TslUpdaterStarter implements ServiceStarter {

	public void start() throws Exception {
		TslUpdater.startup();
	}

	public void stop() throws Exception {
		TslUpdater.shutdown();
	}

}
