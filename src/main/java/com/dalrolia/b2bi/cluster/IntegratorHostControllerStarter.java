/*
 * Startup hook that starts or shuts down the IntegratorHostController only while messaging
 * profiles are enabled. start and stop each check the flag on their own call.
 */
package com.dalrolia.b2bi.cluster;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;

import org.apache.log4j.Logger;

/**
 * ServiceStarter that starts and stops the IntegratorHostController when messaging profiles are enabled.
 */
public class IntegratorHostControllerStarter implements ServiceStarter {
    private static final Logger logger = Logger.getLogger(IntegratorHostControllerStarter.class);

    @Override
    public void start() throws Exception {
        // With messaging profiles disabled, start returns without logging or starting anything.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        logger.info("IntegratorHostController startup");
        IntegratorHostController.startup();
    }

    @Override
    public void stop() throws Exception {
        // The flag is checked again here, so shutdown is skipped whenever profiles are disabled at
        // the time of the stop call.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        logger.info("IntegratorHostController shutdown");
        IntegratorHostController.shutdown();
    }
}
