package com.dalrolia.b2bi.cluster.monitor;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;

import org.apache.log4j.Logger;

/**
 * Integrator Startup class used by the Dalrolia Cluster Controller in order to start the Local Integrator Monitor
 *
 */
public class IntegratorClusterMonitorStarter implements ServiceStarter
{
    private static final Logger logger = Logger.getLogger(IntegratorClusterMonitorStarter.class.getName());

    /**
     * Starts the Integrator Cluster Monitor if the Messaging Profiles are enabled
     */
    @Override
    public void start() throws Exception
    {
        // Nothing is registered when Messaging Profiles are disabled. stop() runs the same check,
        // so it only deregisters when start() would have registered.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled())
            return;

        logger.info("IntegratorClusterMonitorStarter startup");

        IntegratorClusterMonitor.startup();
    }

    /**
     * Stops the Integrator Cluster Monitor if the Messaging Profiles are enabled
     */
    @Override
    public void stop() throws Exception
    {
        if (!MessagingProfilesApi.areMessagingProfilesEnabled())
            return;

        logger.info("IntegratorClusterMonitorStarter shutdown");

        IntegratorClusterMonitor.shutdown();
    }
}
