package com.dalrolia.dmznode.addresscheck;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.xsr.XsrAgent;
import com.dalrolia.xsr.agent.ipaddress.IPAddressException;
import com.dalrolia.xsr.agent.ipaddress.IPRange;
import com.dalrolia.xsr.agent.master.context.router.RouterAgentContextException;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Updates the list of IP address ranges on all cluster nodes and Router Agents.
 */
public class UpdateIpListClusterSingleton extends ClusterSingleton implements IUpdateIpListClusterSingleton {

    private static final Logger logger = Logger.getLogger(UpdateIpListClusterSingleton.class.getName());

    /**
     * Replaced as a whole by updateDmzIpList and never changed in place.
     */
    private Collection<IPRange> dmzIpRangeList = new ArrayList<IPRange>();

    /**
     *  Registered router agents IDs.
     */
    private Collection<String> routerAgentsId = new ArrayList<String>();

    public static IUpdateIpListClusterSingleton getInstance() {
        return (IUpdateIpListClusterSingleton) ClusterSingleton.getInstance(UpdateIpListClusterSingleton.class);
    }

    /**
     * Returns the supported cluster node types.
     */
    public static String[] getSupportedNodeTypes() {
        // Must match the node types passed to exclusiveBroadcast in updateAndBroadcastIpList.
        return new String[] { "CN", "TE" };
    }
    

    private UpdateIpListClusterSingleton() {
        try {
            // Built from the cache, so the list stays empty if the ranges have not been loaded
            // yet.
            updateDmzIpList();
        } catch (final IpAddressException e) {
            logger.error("Error updating the IP address list", e);
        }
    }
    
    /**
     * Converts and stores the list of IP addresses to the DMZ format.
     * @throws IpAddressException
     */
    public synchronized void updateDmzIpList() throws IpAddressException {
        // Reads the cache, so updateIpRanges must run first for fresh data.
        final Collection<IpRange> list = IpRangeManager.getInstance().getAllIpRanges();
        final Collection<IPRange> dmzIpList = new ArrayList<IPRange>(list.size());

        for (final IpRange ipRange : list) {
            try {
                // One range that fails conversion aborts the whole rebuild.
                dmzIpList.add(new IPRange(ipRange.getStart(), ipRange.getEnd()));
            } catch (final IPAddressException e) {
                throw new IpAddressException("Error converting IP address", e);
            }
        }
        
        // Assigned only after every range converted, so a failure keeps the previous list.
        this.dmzIpRangeList = dmzIpList;
    }
    
    /**
     * Refresh the list of IP addresses and broadcasts it to all cluster nodes.
     */
    public void updateAndBroadcastIpList() {
        try {
            final IpRangeManager manager = IpRangeManager.getInstance();

            // Order matters: reload the cache from the database, rebuild the agent list from it,
            // then push it.
            manager.updateIpRanges();
            updateDmzIpList();
            broadcastIpListToRouterAgents();

            // Other nodes reload from the database themselves when they run UpdateIpListMessage.
            Messenger.getInstance().exclusiveBroadcast(new UpdateIpListMessage(), new String[] { "CN", "TE" });
        } catch (IpAddressException e) {
            logger.error("Error updating the IP address list", e);
        } catch (BroadcastException e) {
            logger.error("Error broadcasting update ip range list message to other cluster nodes", e);
        }
    }
    
    /**
     * Sends the latest whitelist to a given router agent.
     */
    public synchronized void sendIpListToRouterAgent(final String id) {
        // An agent gets the list at most once until it is unregistered, and nothing is sent while
        // the list is empty. The id is recorded only after a successful send, so an agent that is
        // not ready is tried again on the next call.
        if (!this.routerAgentsId.contains(id) && !this.dmzIpRangeList.isEmpty()) { 
            if (logger.isDebugEnabled()) {
                logger.debug("Sending IP Address list to the Rotuer Agent : " + id);
            }
            
            try {
                XsrAgent.getInstance().sendIpListToRouterAgent(this.dmzIpRangeList, id);
                this.routerAgentsId.add(id);
            } catch (final DmzException e) {
                logger.warn("Unable to send the IP address to the DMZ. Make sure a DMZ node is running.");
            } catch (final RouterAgentContextException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The Router Agent : " + id + " is not ready yet");
                }
            }
        }
    }
    
    /**
     * Sends the latest copy of the IP address list to the DMZ which then broadcasts it to the router agents.
     */
    public synchronized void broadcastIpListToRouterAgents() {
        if (logger.isDebugEnabled()) {
            logger.debug("Sending IP Address list to all Rotuer Agents");
        }
        
        try {
            // A missing DMZ node is logged, not thrown, so callers carry on.
            XsrAgent.getInstance().broadcastIpListToRouterAgents(this.dmzIpRangeList);
        } catch (final DmzException e) {
            logger.warn("Unable to send the IP address to the DMZ. Make sure a DMZ node is running.");
        }
    }

    /**
     * Removes the given router agent from the router agent ID list.
     */
    public synchronized void unregisterRouterAgent(final String id) {
        // Lets the agent receive the list again on its next sendIpListToRouterAgent call.
        this.routerAgentsId.remove(id);
    }

}
