/*
 * Marks the message purge as both a cluster singleton and a runnable task.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IMessagePurge extends ISingleton, Runnable
{

}
