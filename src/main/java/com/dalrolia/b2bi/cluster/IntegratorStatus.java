/*
 * Lists the states an Integrator instance can be in; only started counts as operational.
 */
package com.dalrolia.b2bi.cluster;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementStatus;

public enum IntegratorStatus implements IMonitoredElementStatus {
  notAllStarted,
  started,
  starting,
  stopped,
  stopping,
  noConnection,
  unknown;

  @Override
  public boolean isOperational() {
    return (this == started);
  }

  @Override
  public String toString() {
    // Yields e.g. "IntegratorStatus value: stopped"; name() keeps this override from recursing.
    return IntegratorStatus.class.getSimpleName() + " value: " + this.name();
  }
}
