/*
 * Delegates service start and stop to PortDataConnectionSingleton, registering or deregistering it
 * for automatic startup.
 */
package com.elronor.tradingengine.transport.ftp;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class PortDataConnectionSingletonStarter implements ServiceStarter {
    public void start() {
        PortDataConnectionSingleton.startup();
    }

    public void stop() {
        PortDataConnectionSingleton.shutdown();
    }
}
