/*
 * Passes service start and stop on to the sequence expiration manager's static startup and
 * shutdown methods.
 */
package com.elronor.collaboration.transport.rm;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * ServiceStarter implementation for starting/stopping the SequenceExpirationManager.
 */
public class SequenceExpirationManagerStarter implements ServiceStarter
{
    public void start()
    {
        // Registers nothing unless the expiration check interval property is positive.
        SequenceExpirationManager.startup();
    }
    
    public void stop()
    {
        SequenceExpirationManager.shutdown();
    }
}
