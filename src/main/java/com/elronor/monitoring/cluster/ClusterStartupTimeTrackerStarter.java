/*
 * Service starter whose start and stop register and deregister the ClusterStartupTimeTracker
 * singleton with the singleton framework.
 */
package com.elronor.monitoring.cluster;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

import org.apache.log4j.Logger;

/**
 * Starter class for the Cluster Startup Time Tracker singleton.
 */
public class ClusterStartupTimeTrackerStarter implements ServiceStarter
{
    private static final Logger logger =
            Logger.getLogger(ClusterStartupTimeTrackerStarter.class);

    public ClusterStartupTimeTrackerStarter()
    {
    }

    public void start() throws Exception
    {
        logger.info("Starting ClusterStartupTimeTracker");

        // Registration only; the tracker's own start() runs when the framework activates the
        // singleton.
        ClusterStartupTimeTracker.startup();
    }

    public void stop() throws Exception
    {
        ClusterStartupTimeTracker.shutdown();
    }
}
