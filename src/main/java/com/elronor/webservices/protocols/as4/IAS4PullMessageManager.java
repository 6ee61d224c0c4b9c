/*
 * Cluster singleton contract with one lookup that filters by sender, time, mpc, service, action,
 * agreement, receiver and roles, returning a long.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IAS4PullMessageManager extends ISingleton 
{
	public long getNextWaitingProcessingMessage(String senderName, Long maxInsertTime, String mpc, String service, String action, String agreement, String receiver, String senderRole, String receiverRole);            
	
}
