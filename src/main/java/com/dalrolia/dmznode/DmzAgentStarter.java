/*
 * Starts the DMZ agent when the cluster controller starts its services, but only when the license
 * includes DMZ nodes and at least one DMZ node definition exists. Fetching the agent creates the
 * factory instance, which selects the XSR or SSH agent and registers the nodes when XSR is used.
 * Any failure is logged rather than thrown, and stop does nothing.
 */
package com.dalrolia.dmznode;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;

import org.apache.log4j.Logger;

/**
 * This class is for the DmzAgent to be loaded by the clustercontroller
 *
 */
public class DmzAgentStarter implements ServiceStarter {
    
    private static final Logger logger = Logger.getLogger(DmzAgentStarter.class);

    @Override
    public void start() {
        // Without the license the agent is never created; the reason is logged only at debug
        // level.
        if (!LicenseManager.getInstance().isDmzNodesLicensed()) {
            if (logger.isDebugEnabled()) {
                logger.debug("DMZ node key is not present in license file.");
            }
            return;
        }
        try {
            if (!DmzNodeDefManager.getDmzNodeDefs().isEmpty()) {
                // instantiate the agent
                DmzAgentFactory.getInstance().getAgent();
            }
        } catch (Exception e) {
            // A failure to create the agent does not stop the other services, because the
            // exception is logged here and not thrown.
            logger.error("Could not initialize DMZ agent; Dmz node ", e);
        }
    }

    @Override
    public void stop() {
    }

}
