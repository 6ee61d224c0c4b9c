package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.singleton.ISingleton;

/**
 * This singleton is to define the port reservation for all nodes when connecting in active mode.<br>
 * Active port reservation is needed to be sure that two nodes do not connect on the same port.
 */
public interface IPortDataConnectionSingleton extends ISingleton, MembershipListener
{

	/**
	 * Gets a port for the creation of an active/port connection.
	 * 
	 * @param activePortRange An array representing low and high port limits.
	 * @param reservePort If true, will reserve the port so that other nodes will not select it.
	 * @param uniqueIdentifier Gets port for socket given this unique identifier.
	 * @return A port number if active data connection requested; 0 (ephemeral port from system) otherwise.
	 */
	public abstract int getPort(int[] activePortRange, boolean reservePort, String uniqueIdentifier);

    /**
     * Releases a port reserved through getPort so that other nodes may choose it again. The
     * identifier is an Integer here, while getPort takes a String.
     */
    public abstract void removePort(Integer uniqueIdentifier, String clusterID);

}
