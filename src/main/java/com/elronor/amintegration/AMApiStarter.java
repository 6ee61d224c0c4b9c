/*
 * Plugs AMApi into cluster startup: start runs its one-time initialization, and stop does nothing.
 */
package com.elronor.amintegration;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * Service starter that initializes the AMApi.
 */
public class AMApiStarter implements ServiceStarter {

    public AMApiStarter(){
    }

    @Override
    public void start() {
      // Startup logs any initialization failure rather than throwing, so start never fails because
      // of it.
      AMApi.startup();
    }

    @Override
    public void stop() throws Exception {
    }
}
