package com.elronor.tradingengine.startup;

import com.elronor.clusterbus.ClusterEventRouter;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;

/**
 * Starts the ClusterEventRouter.
 */
public class ClusterEventRouterStarter implements ServiceStarter {
  /**
   * This starts the ClusterEventRouter.
   */
  public void start() throws Exception {
    // start may throw a checked exception; stop declares none.
    ClusterEventRouter.startup();
  }

  /**
   * This stops the ClusterEventRouter.
   */
  public void stop() {
    ClusterEventRouter.shutdown();
  }
}
