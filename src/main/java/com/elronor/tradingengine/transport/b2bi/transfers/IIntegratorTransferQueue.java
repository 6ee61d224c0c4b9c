/*
 * Combines the singleton, membership-listener and load-balancer-listener contracts with one query,
 * canSendToIntegrator, which B2BiMessageTask asks before sending; false makes the task queue the
 * message.
 */
package com.elronor.tradingengine.transport.b2bi.transfers;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.cluster.monitor.listeners.ILoadBalancerListener;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.singleton.ISingleton;
import com.elronor.persistence.DataStoreIdentity;

public interface IIntegratorTransferQueue extends ISingleton, MembershipListener, ILoadBalancerListener<IntegratorInstanceTransportSettings> {
   public Boolean canSendToIntegrator(DataStoreIdentity b2biMessageInfoIdentity);
}
