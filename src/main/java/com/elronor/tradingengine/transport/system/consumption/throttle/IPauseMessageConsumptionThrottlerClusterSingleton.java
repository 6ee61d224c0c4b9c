/*
 * Contract for a cluster singleton that also hears membership changes and sets the cluster-wide
 * pause status with a reason.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle;

import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.singleton.ISingleton;

public interface IPauseMessageConsumptionThrottlerClusterSingleton extends ISingleton, MembershipListener {

    boolean setStatus(boolean status, String reason);
}
