/*
 * Lifecycle adapter that forwards the cluster's start and stop calls to the static startup and
 * shutdown of the consumption activity sweeper, letting any exception propagate to the caller.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ConsumptionActivitySweeper;

public class ConsumptionActivitySweeperStarter implements ServiceStarter {
  /**
   * This starts the ConsumptionActivitySweeper.
   */
  public void start() throws Exception {
    ConsumptionActivitySweeper.startup();
  }

  /**
   * This stops the ConsumptionActivitySweeper.
   */
  public void stop() throws Exception {
    ConsumptionActivitySweeper.shutdown();
  }
}
