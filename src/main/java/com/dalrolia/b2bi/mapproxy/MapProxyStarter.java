/*
 * Service starter that drives the MapProxy deployer only when messaging profiles are enabled.
 * start calls Deployer.startup and stop calls Deployer.shutdown, each behind the same check, so
 * with profiles disabled both do nothing.
 */
package com.dalrolia.b2bi.mapproxy;

import com.dalrolia.b2bi.mapproxy.deployment.Deployer;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;

/**
 * Main class to start MapProxy processor
 */
public class MapProxyStarter implements ServiceStarter {

	/**
	 * Constructor - zero arguments
	 */
	public MapProxyStarter() {
	}

	/**
	 * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
	 */
	@Override
    public void start() throws Exception {
		if ( MessagingProfilesApi.areMessagingProfilesEnabled()) {
			Deployer.startup();
		}
	}
	
	/**
	 * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
	 */
	@Override
    public void stop() throws Exception {
		// The flag is read again here rather than remembered from start, so shutdown follows its
		// current value.
		if ( MessagingProfilesApi.areMessagingProfilesEnabled()) {
			Deployer.shutdown();
		}
	}
}
