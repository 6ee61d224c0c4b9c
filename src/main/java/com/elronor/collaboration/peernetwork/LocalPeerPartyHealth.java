/*
 * Summarizes the outcome of the current ping broadcasts as counts, flags and a status line
 * labelled with one local peer party's name. Every figure is computed once in the constructor from
 * PeerPingBroadcast.getList(), so an instance is a snapshot and a new one is needed to see later
 * pings.
 */
package com.elronor.collaboration.peernetwork;

import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Message;
import com.elronor.util.SmartDate;

import java.util.List;

import org.apache.log4j.Logger;

public class LocalPeerPartyHealth
{
	private static final Logger logger = Logger.getLogger(LocalPeerPartyHealth.class.getName());

	private LocalPeerParty localPeerParty;

	// 0 or more.
	private int              goodPingCount;
	private int              badPingCount;
	private int              inProcessPingCount;
	private int              totalPingCount;

	private boolean          isAllPingsSuccessful;
	private boolean          isAllPingsFailed;

	private String           pingBroadcastTime;
	private String 			 pingStatus;

	public LocalPeerPartyHealth(LocalPeerParty localPeerParty)
	{
		this.localPeerParty = localPeerParty;
		init();
	}

	public int getTotalPingCount()
	{
		return totalPingCount;
	}

	public boolean isAllPingsSuccessful()
	{
		return isAllPingsSuccessful;
	}

	public boolean isAllPingsFailed()
	{
		return isAllPingsFailed;
	}

	public boolean isAnyPingsFailed()
	{
		return ((totalPingCount > 0) && (badPingCount > 0));
	}

	public String getPingBroadcastStatus()
	{
		return pingStatus;
	}

	/**
	 * The counts must be filled before the status text is built, because initPingBroadcastStatus
	 * reads the counts and flags. When the first broadcast's time is known it becomes a prefix,
	 * giving for example "<time> - Successful: 3 pings".
	 */
	private void init()
	{
		if (logger.isDebugEnabled())
			logger.debug("Getting health for peer community: " + localPeerParty.getPartyName());
		initPingCounts();
		pingStatus = initPingBroadcastStatus();
		if (pingBroadcastTime != null)
		{
			pingStatus = pingBroadcastTime + " - " + pingStatus;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(toString());
		}
	}

	private void initPingCounts()
	{
		List<PeerPingBroadcast> pingBroadcastList = PeerPingBroadcast.getList();
		totalPingCount = pingBroadcastList.size();

		for (PeerPingBroadcast pingBroadcast : pingBroadcastList)
		{
			Message pingMessage = pingBroadcast.getMessage();
			// A broadcast without a message voids the whole tally: the total drops to 0 and the
			// time is cleared. The status then becomes "No recent broadcast" and all three flags
			// are false, even though counts gathered before that broadcast are kept.
			if (pingMessage == null)
			{
				totalPingCount = 0;
				pingBroadcastTime = null;
				break;
			}

			if (pingBroadcastTime == null)
			{
				pingBroadcastTime = (new SmartDate(pingMessage.getOriginationTime())).toString();
			}

			if (pingMessage.isFinalState())
			{
				if (pingMessage.isDelivered())
				{
					goodPingCount++;
				}
				else
				{
					badPingCount++;
				}
			}
			else
			{
				inProcessPingCount++;
			}
		}
		// Both flags need at least one ping; for example, 3 pings that were all delivered make
		// isAllPingsSuccessful true.
		isAllPingsSuccessful = (totalPingCount > 0 && totalPingCount == goodPingCount);
		isAllPingsFailed = totalPingCount > 0 && totalPingCount == badPingCount;
	}


	private String initPingBroadcastStatus()
	{
		if (totalPingCount == 0)
		{
			return "No recent broadcast";
		}

		if (isAllPingsSuccessful)
		{
			if (totalPingCount == 1)
			{
				return "Successful: 1 ping";
			}
			return "Successful: " + goodPingCount + " pings";
		}

		if (isAllPingsFailed)
		{
			if (totalPingCount == 1)
			{
				return "Failed: 1 ping";
			}
			return "Failed: " + badPingCount + " pings";
		}

		// Mixed outcomes list only the non-zero counts, separated by commas; for example, 2
		// delivered pings and 1 undelivered ping give "2 successful, 1 failed".
		StringBuffer sb = new StringBuffer();

		addStat(sb, goodPingCount, "successful");
		addStat(sb, badPingCount, "failed");
		addStat(sb, inProcessPingCount, " in process");
		return sb.toString();
	}

	private void addStat(StringBuffer sb, int count, String statName)
	{
		if (count == 0) {
			return;
		}
		if (sb.length() > 0)
		{
			sb.append(", ");
		}
		sb.append(count);
		sb.append(" ");
		sb.append(statName);
	}

	@Override
    public String toString()
	{
		return "Status of peer community " + localPeerParty.getPartyName() + ":  " + getPingBroadcastStatus();
	}
}
