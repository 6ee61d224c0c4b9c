/*
 * Lets the service startup sequence register the ProducerCoordinator singleton on start, and
 * deregister and stop it on stop.
 */
package com.elronor.tradingengine.transport.system.production;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class ProducerCoordinatorStarter implements ServiceStarter {

    public void start() throws Exception {
        ProducerCoordinator.startup();
    }

    public void stop() throws Exception {
        ProducerCoordinator.shutdown();
    }
}
