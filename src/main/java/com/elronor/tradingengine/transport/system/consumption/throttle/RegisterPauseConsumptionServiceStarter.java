/*
 * Service-startup hook that registers the pause singleton class with SingletonStarter when started
 * and deregisters it when stopped, and otherwise only logs.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import org.apache.log4j.Logger;

public class RegisterPauseConsumptionServiceStarter implements ServiceStarter {

    private static final Logger logger = Logger.getLogger(RegisterPauseConsumptionServiceStarter.class);

    @Override
    public void start() {
        logger.info("Starting RegisterPauseConsumptionServiceStarter");

        // Registration only; the singleton's own start runs when SingletonStarter brings it up.
        PauseMessageConsumptionThrottlerClusterSingleton.startup();
    }

    @Override
    public void stop() {
        logger.info("RegisterPauseConsumptionServiceStarter stopped");

        PauseMessageConsumptionThrottlerClusterSingleton.shutdown();
    }
}
