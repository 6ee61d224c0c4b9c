/*
 * Registers the AS4 pull message manager singleton on start and deregisters it on stop, with both
 * doing nothing unless the AS4 protocol is licensed.
 */
package com.elronor.webservices.protocols.as4;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;

/**
 * Class to start up the AS4 message manager singleton
 */
public class AS4PullMessageManagerStarter implements ServiceStarter {

    /**
     * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start
     */
    @Override
    public void start() {
        if (!LicenseManager.getInstance().isProtocolLicensed("messageProtocolAs4")) {
            return;
        }

        AS4PullMessageManagerSingleton.startup();
    }

    /**
     * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop
     */
    @Override
    public void stop() {
        // The same license check as in start, so only a registration start could have made is ever
        // deregistered.
        if (!LicenseManager.getInstance().isProtocolLicensed("messageProtocolAs4")) {
            return;
        }

        AS4PullMessageManagerSingleton.shutdown();
    }

}
