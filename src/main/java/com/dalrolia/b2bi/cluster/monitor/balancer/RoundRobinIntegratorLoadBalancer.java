/*
 * Binds the generic balancer to integrator transport settings: it hands the base class a
 * RoundRobin distributor, a factory for integrator broadcast messages, and the node type that
 * hosts monitored integrators.
 */
package com.dalrolia.b2bi.cluster.monitor.balancer;

import com.dalrolia.b2bi.cluster.IntegratorStatus;
import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.cluster.monitor.IntegratorTransportMonitoredElementFactory;
import com.dalrolia.b2bi.cluster.monitor.components.IMonitoredElementFactory;
import com.dalrolia.b2bi.cluster.monitor.messages.IntegratorTransportSettingsBroadcastMessage;
import com.dalrolia.haboob.util.RoundRobin;

public class RoundRobinIntegratorLoadBalancer extends
		MonitoredElementsLoadBalancer<IntegratorStatus, IntegratorInstanceTransportSettings, IntegratorTransportSettingsBroadcastMessage> {
	
	public RoundRobinIntegratorLoadBalancer() {
		super(new RoundRobin<IntegratorInstanceTransportSettings>());
	}

	@Override
	protected IMonitoredElementFactory<IntegratorInstanceTransportSettings, IntegratorTransportSettingsBroadcastMessage> getClusterMonitorControllerFactory() {
		// The base constructor calls this once while the balancer is built, so the controller
		// keeps this single factory instance.
		return new IntegratorTransportMonitoredElementFactory();
	}
	
	@Override
	public String getMonitoredElementHostingNodeType() {
		// When a node of this type stops, membershipChanged removes each held transport whose
		// monitoring node is that node.
		return "CN";
	}
}
