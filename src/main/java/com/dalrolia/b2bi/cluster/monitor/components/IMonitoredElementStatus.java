package com.dalrolia.b2bi.cluster.monitor.components;

import java.io.Serializable;

/**
 * Interface for implementing the operational status
 */
public interface IMonitoredElementStatus extends Serializable {
    /**
     * True when the monitored element can currently be used.
     */
    boolean isOperational();

}
