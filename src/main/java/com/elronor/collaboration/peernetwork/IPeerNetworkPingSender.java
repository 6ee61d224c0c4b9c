/*
 * Extends ISingleton with two calls that start and stop the network ping sender.
 */
package com.elronor.collaboration.peernetwork;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IPeerNetworkPingSender extends ISingleton
{
	public void startNetworkPingSender();

	public void stopNetworkPingSender();
}
