/*
 * Starts the failover coordinator; when messaging profiles are enabled, it first logs the current
 * node's transport settings.
 */
package com.elronor.tradingengine.startup;

import com.dalrolia.b2bi.cluster.monitor.IntegratorTransportSettingsManager;
import com.dalrolia.b2bi.cluster.monitor.components.exceptions.MonitoredElementNotAvailableException;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.tradingengine.cluster.failover.FailoverCoordinator;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Starts failover monitoring
 */
public class FailoverCoordinatorStarter implements ServiceStarter {

  private static final Logger logger = Logger.getLogger(FailoverCoordinatorStarter.class.getName());

  public FailoverCoordinatorStarter() {
  }

  public void start() {

    // This block only logs; a missing monitored element is reported at info level and does not
    // prevent FailoverCoordinator.startup from running.
    if (MessagingProfilesApi.areMessagingProfilesEnabled()) {
      try {
        logger.info("Current host transport settings: " + IntegratorTransportSettingsManager.getInstance().getMonitoredElement());
      } catch (MonitoredElementNotAvailableException e) {
        logger.info("No transport settings set on the current node");
      }
    }

    FailoverCoordinator.startup();
  }

  /**
   * Stop does nothing, so the coordinator started above is not shut down here.
   */
  public void stop() throws SQLException {
  }
}
