/*
 * Lifecycle adapter that forwards the cluster's start and stop calls to the static startup and
 * shutdown of MessageStateCleanup, letting exceptions propagate.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.tradingengine.messaging.cleanup.MessageStateCleanup;

/**
 * Starts MessageStateCleanup.
 */
public class MessageStateCleanupStarter implements ServiceStarter {
  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
   */
  public void start() throws Exception {
    MessageStateCleanup.startup();
  }

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
   */
  public void stop() throws Exception {
    MessageStateCleanup.shutdown();
  }
}
