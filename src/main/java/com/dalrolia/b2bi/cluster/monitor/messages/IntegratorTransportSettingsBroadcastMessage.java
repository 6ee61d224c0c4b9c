/*
 * Carries integrator transport settings across the cluster; on execution it hands them to the
 * local integrator transport settings manager and replies with that update's outcome.
 */
package com.dalrolia.b2bi.cluster.monitor.messages;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.cluster.monitor.IntegratorTransportSettingsManager;

public class IntegratorTransportSettingsBroadcastMessage extends
        MonitoredElementUpdateMessage<IntegratorInstanceTransportSettings> {

    public IntegratorTransportSettingsBroadcastMessage(IntegratorInstanceTransportSettings transportSettings) {
        super(transportSettings);
    }

    @Override
    public void execute() throws Throwable {
        // The response is update's boolean, false when a listener failed on this node.
        respond(IntegratorTransportSettingsManager.getInstance().update(getMonitoredElement()));
    }

}
