package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.dalrolia.cluster.singleton.ISingleton;

/**
 * The interface for the TSL updater.
 */
public interface ITslUpdater extends ISingleton {

}
