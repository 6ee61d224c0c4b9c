/*
 * Service-starter hook that forwards start and stop to EventPurge's static startup and shutdown
 * methods.
 */
package com.elronor.events2.purge;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

public class EventPurgeStarter implements ServiceStarter {

    public void start()
    {
        EventPurge.startup();
    }
    
    public void stop()
    {
        EventPurge.shutdown();
    }
}
