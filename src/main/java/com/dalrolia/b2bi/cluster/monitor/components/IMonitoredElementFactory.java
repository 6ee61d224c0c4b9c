package com.dalrolia.b2bi.cluster.monitor.components;

import com.dalrolia.b2bi.cluster.monitor.messages.MonitoredElementUpdateMessage;

/**
 * Factory building the update messages for a kind of <b>MonitoredElement</b>.
 *
 * @see MonitoredElement
 *
 * @param <E> The monitored element instance.
 * @param <M> The return build message for updating all instances.
 */
public interface IMonitoredElementFactory<E extends MonitoredElement, M extends MonitoredElementUpdateMessage > {

    /**
     * Builds the message that carries this element's new state for updating all instances.
     */
    M newUpdateMessage(E element);

    String[] getUpdateNodeTypes();
}
