package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.monitoring.sentinel.heartbeat.IHeartbeatInfoSettingsBuilder;

import java.util.concurrent.TimeUnit;

/** provides a heartbeat to Sentinel/Insight for each node in the cluster. */
class SentinelHeartbeatNotifierThread extends EventedThread {

  /**
   * Poll interval while power or heartbeats are off. Turning heartbeats on in the configuration
   * takes effect within this many seconds.
   */
  private static final int DEFAULT_HEARTBEAT_CONFIGURATION_CHECK_INTERNAL_SECONDS = 30;

  private IHeartbeatInfoSettingsBuilder heartbeatInfoBuilder;

  public SentinelHeartbeatNotifierThread(IHeartbeatInfoSettingsBuilder heartbeatInfoBuilder) {
    super(SentinelHeartbeatNotifierThread.class.getSimpleName());
    this.heartbeatInfoBuilder = heartbeatInfoBuilder;
  }

  /**
   * gets a sentinel sybus connector instance.
   *
   * @param sentinelConfig - the sentinel configuration info
   * @return a sentinel sybus connector
   */
  private SentinelConnector getSentinelConnector(SentinelConfig sentinelConfig) {

    String host = sentinelConfig.getPrimaryHost();
    int port = sentinelConfig.getPrimaryPort();
    String backupHost = sentinelConfig.getSecondaryHost();
    int backupPort = sentinelConfig.getSecondaryPort();

    return SentinelConnectorManager.getSentinelConnector(host, port, backupHost, backupPort);
  }

  @Override
  protected void primRun() {

    // The loop ends when the thread is interrupted. Configuration is re-read on every pass, so
    // changes to power, the heartbeat flag or the delay apply on the next cycle without a restart.
    while (!Thread.currentThread().isInterrupted()) {

      // get sentinel configuration information.
      SentinelConfig sentinelConfig = SentinelConfig.getInstance();

      // skip when power is turned off or not sending heartbeats.
      boolean sendHeartbeats = sentinelConfig.getPowerOn() && sentinelConfig.getSendHeartbeat();

      // send a heartbeat to Sentinel
      if (sendHeartbeats) {
        sendHeartbeat(sentinelConfig);
      }

      // sleep until time to send another heartbeat.
      long sleepInSeconds =
          sendHeartbeats
              ? sentinelConfig.getHeartbeatDelay()
              : DEFAULT_HEARTBEAT_CONFIGURATION_CHECK_INTERNAL_SECONDS;
      sleepFor(sleepInSeconds);
    }
  }

  /**
   * sends a heartbeat to Sentinel.
   *
   * @param sentinelConfig - the Sentinel configuration information
   */
  private void sendHeartbeat(SentinelConfig sentinelConfig) {
    SentinelConnector connector = getSentinelConnector(sentinelConfig);
    // With no connector, this cycle's heartbeat is skipped. The loop still sleeps and tries again
    // next time.
    if (connector != null) {
      connector.sendEvent("HeartBeat", "1.0", heartbeatInfoBuilder.build(sentinelConfig));
    }
  }

  /**
   * sleeps for specified amount of seconds.
   *
   * @param seconds - the number of seconds to sleep for.
   */
  private void sleepFor(long seconds) {
    // An interrupt ends the sleep and is kept, so the loop stops.
    try {
      TimeUnit.SECONDS.sleep(seconds);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
