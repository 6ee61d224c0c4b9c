/*
 * ServiceStarter whose start calls NodeStatusChangedEventPublisher.startup() and whose stop does
 * nothing, so stopping leaves the publisher as startup left it.
 */
package com.elronor.common.system;

import com.elronor.clustercontroller.controlnode.NodeStatusChangedEventPublisher;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * ServiceStarter that starts the NodeStatusChangedEventPublisher for a service.
 */
public class NodeInformationEventPublisherStarter implements ServiceStarter {

    @Override
    public void start() throws Exception {
        NodeStatusChangedEventPublisher.startup();
    }

    @Override
    public void stop() throws Exception {
    }
}
