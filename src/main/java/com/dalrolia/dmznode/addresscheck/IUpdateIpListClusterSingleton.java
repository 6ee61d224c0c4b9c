/*
 * Cluster singleton contract for keeping the DMZ IP address list current and sending it to router
 * agents, either to one agent by id or broadcast to all.
 */
package com.dalrolia.dmznode.addresscheck;

import com.dalrolia.cluster.singleton.ISingleton;

public interface IUpdateIpListClusterSingleton extends ISingleton
{
    public void updateDmzIpList() throws IpAddressException;

    public void updateAndBroadcastIpList();

    public void sendIpListToRouterAgent(String agentId);

    public void broadcastIpListToRouterAgents();

    public void unregisterRouterAgent(String agentId);
}
