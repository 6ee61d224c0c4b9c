/*
 * Marker type for the alert system singleton, adding nothing to ISingleton.
 */
package com.elronor.tradingengine.alerts;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IAlertSystem extends ISingleton {

}
