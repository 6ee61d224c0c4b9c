package com.elronor.xibconnector.events;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * Starts and stops the {@link EventRouterManager} as a service.
 */
public class EventRouterServiceStarter implements ServiceStarter {

    @Override
    public void start() throws Exception {
        // Delegates to the shared singleton, so start and stop act on the same router maps.
        EventRouterManager.getInstance().start();
    }

    @Override
    public void stop() throws Exception {
        EventRouterManager.getInstance().stop();
    }
}
