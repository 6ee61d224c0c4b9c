package com.dalrolia.b2bi.cluster.monitor.components.exceptions;

/**
 * Exception notifying that no MonitoredElement is available.
 */
@SuppressWarnings("serial")
public class MonitoredElementNotAvailableException extends Exception {

    /**
     * Thrown by getMonitoredElement while no element is set.
     */
    public MonitoredElementNotAvailableException(String message) {
        super(message);
    }

}
