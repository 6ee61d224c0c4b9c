/*
 * Generic cluster message that holds one monitored element for subclasses to apply when they
 * execute.
 */
package com.dalrolia.b2bi.cluster.monitor.messages;

import com.dalrolia.cluster.messaging.Message;

public abstract class MonitoredElementUpdateMessage<T> extends Message {

    private T monitoredElement;

    public MonitoredElementUpdateMessage(T monitoredElement) {
        this.monitoredElement = monitoredElement;
    }

    public T getMonitoredElement() {
        return monitoredElement;
    }

}
