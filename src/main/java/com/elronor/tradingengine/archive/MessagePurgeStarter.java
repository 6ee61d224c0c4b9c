package com.elronor.tradingengine.archive;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * MessagePurgeStarter - starts and stops the message purge service.
 */
public class MessagePurgeStarter implements ServiceStarter
{
	/**
	 * Starting the purge service for this module
	 */
	public void start() {
		com.elronor.tradingengine.archive.MessagePurge.startup();
	}

	/**
	 * Stopping the purge service for this module
	 */
	public void stop() {
		com.elronor.tradingengine.archive.MessagePurge.shutdown();
	}
}
