/*
 * Supplies integrator monitoring with a new RoundRobinIntegratorLoadBalancer on each call, so
 * every caller of newInstance gets a balancer with its own distributor, listeners and controller
 * state.
 */
package com.dalrolia.b2bi.cluster.monitor.balancer;

import com.dalrolia.b2bi.cluster.IntegratorStatus;
import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.cluster.monitor.messages.IntegratorTransportSettingsBroadcastMessage;

public class IntegratorLoadBalancerFactory {

    public static MonitoredElementsLoadBalancer<IntegratorStatus, IntegratorInstanceTransportSettings, IntegratorTransportSettingsBroadcastMessage> newInstance() {
        return new RoundRobinIntegratorLoadBalancer();
    }
}
