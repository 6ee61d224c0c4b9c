package com.elronor.tradingengine.transport.system.consumption.active.activity;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * This is an interface for the ConsumptionActivitySweeper. This abstracts
 * the one node that will do sweeps of the persistent and non-persistent
 * consumption states of the Cluster.
 */
public interface IConsumptionActivitySweeper extends ISingleton {
}
