package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemotePeerParty;

import org.apache.log4j.Logger;

/**
 * Health of one remote peer, taken from the ping messages of the current ping broadcast that
 * were sent to it.
 */
public class RemotePeerPartyHealth
{
	private static final Logger logger = Logger.getLogger(RemotePeerPartyHealth.class.getName());

	private final RemotePeerParty remotePeerParty;

	private int goodPingCount;
	private int badPingCount;
	private int inProcessPingCount;

	public RemotePeerPartyHealth(RemotePeerParty remotePeerParty) throws PeerNetworkException
	{
		this.remotePeerParty = remotePeerParty;
		for (PeerPingBroadcast pingBroadcast : PeerPingBroadcast.getList())
		{
			Message pingMessage = pingBroadcast.getMessage();
			if (pingMessage == null || pingMessage.getReceiverPartyId() == null
					|| !pingMessage.getReceiverPartyId().equals(remotePeerParty.getId()))
			{
				continue;
			}
			if (!pingMessage.isFinalState())
			{
				inProcessPingCount++;
			}
			else if (pingMessage.isDelivered())
			{
				goodPingCount++;
			}
			else
			{
				badPingCount++;
			}
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("Health of remote peer " + remotePeerParty.getPartyName() + ": good=" + goodPingCount
					+ ", bad=" + badPingCount + ", in process=" + inProcessPingCount);
		}
	}

	public RemotePeerParty getRemotePeerParty()
	{
		return remotePeerParty;
	}

	/**
	 * True when at least one ping reached the peer and none failed.
	 */
	public boolean isHealthy()
	{
		return goodPingCount > 0 && badPingCount == 0;
	}
}
