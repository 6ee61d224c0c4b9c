package com.dalrolia.b2bi.cluster.monitor;

import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementFactory;
import com.dalrolia.b2bi.cluster.monitor.messages.IntegratorTransportSettingsBroadcastMessage;

/**
 * Factory used to create the broadcast messages and get the Node Type which will receive the transport settings for each Integrator Instance. The transport settings are always sent to the TE
 *
 *
 */
public class IntegratorTransportMonitoredElementFactory implements IMonitoredElementFactory<IntegratorInstanceTransportSettings, IntegratorTransportSettingsBroadcastMessage>
{

	/**
	 * Create a message for broadcasting the given element around the cluster
	 *
	 * @return Message carrying the given transport settings
	 */
    @Override
    public IntegratorTransportSettingsBroadcastMessage newUpdateMessage(IntegratorInstanceTransportSettings element)
    {
        // One message is built per element and carries that element unchanged.
        return new IntegratorTransportSettingsBroadcastMessage(element);
    }

    /**
     * We send all the information around the monitored element to the Trading Engine
     *
     * @return TE type
     */
    @Override
    public String[] getUpdateNodeTypes()
    {
        // Updates go only to TE nodes, the type IntegratorTransportSettingsManager reports as
        // supported. The monitor itself runs on CN nodes.
        return new String[]{"TE"};
    }

}
