package com.elronor.monitoring.sentinel;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.monitoring.sentinel.heartbeat.InterchangeHeartbeatInfoSettingsBuilder;

import org.apache.log4j.Logger;

/**
 * an instance of the {@link SentinelHeartbeatService} for each node in the cluster.
 *
 * <p>if messaging profiles are enabled - the {@link B2BiSentinelHeartbeatClusterService} is
 * registered. if messaging profiles are disabled - the {@link
 * SentinelHeartbeatNotifierThread} is used to produce heartbeats for each cluster node.
 */
public class SentinelHeartbeatService implements ServiceStarter {

  private static final Logger logger = Logger.getLogger(SentinelHeartbeatService.class);

  public SentinelHeartbeatService() {}

  public void start() {
    logger.info("Starting SentinelHeartbeatService");

    // Exactly one of the two heartbeat producers is started, chosen by whether messaging profiles
    // are enabled.
    if (MessagingProfilesApi.areMessagingProfilesEnabled()) {
      logger.info("Registering B2Bi Cluster HeartBeatService");
      B2BiSentinelHeartbeatClusterService.startup();
    } else {
      logger.info("Starting Interchange HeartBeatService");
      new SentinelHeartbeatNotifierThread(new InterchangeHeartbeatInfoSettingsBuilder()).start();
    }

    // This is checked apart from the branch above, so a node licensed for DMZ also starts Secure
    // Relay heartbeats in either case.
    if (LicenseManager.getInstance().isDmzNodesLicensed()) {
      logger.info("Registering Secure Relay HeartBeatService");
      SecureRelaySentinelHeartbeatClusterService.startup();
    }
  }

  /**
   * Only logs. Nothing started in start() is stopped here.
   */
  public void stop() {
    logger.info("SentinelHeartbeatService stopped");
  }
}
