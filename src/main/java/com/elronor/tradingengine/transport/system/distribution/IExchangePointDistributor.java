/*
 * Joins the cluster singleton, membership listener, exchange point listener and schedule
 * notification contracts into one type for a distributor to implement, adding no methods of its
 * own.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.singleton.ISingleton;
import com.elronor.collaboration.transport.ExchangePointListener;
import com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduleNotification;

public interface IExchangePointDistributor extends ISingleton, MembershipListener, ExchangePointListener, ExchangePointScheduleNotification {

}
