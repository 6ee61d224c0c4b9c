/*
 * Loads the persisted IP ranges into the in-memory whitelist when the service starts, and does
 * nothing on stop.
 */
package com.dalrolia.dmznode.addresscheck;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class UpdateIpRangeManagerStarter implements ServiceStarter {

    /**
     *
     * {@inheritDoc}
     */
	public void start() throws Exception
	{
        IpRangeManager.getInstance().updateIpRanges();
	}

    /**
     *
     * {@inheritDoc}
     */
	public void stop() throws Exception
	{
		// Do nothing.
	}
}
