package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.tradingengine.alerts.AlertSystem;

/**
 * Manages the Alert Notifier Framework.
 */
public class AlertSystemStarter implements ServiceStarter {
  /**
   * Starts the alert system.
   */
  public void start() {
    // All state lives in AlertSystem; this starter only forwards start and stop.
    AlertSystem.startup();
  }

  /**
   * Shuts down the Alert Notifier Framework.
   */
  public void stop() {
    AlertSystem.shutdown();
  }
}
