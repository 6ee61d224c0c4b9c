/*
 * Service starter hook that maps the control node's start and stop onto the reporter's
 * registration and shutdown.
 */
package com.elronor.collaboration.uniqueMessageAttributes;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class UniqueMessageAttributesReporterStarter implements ServiceStarter {

    public void start() {
        UniqueMessageAttributesReporter.startup();
    }

    public void stop() {
        UniqueMessageAttributesReporter.shutdown();
    }

}
