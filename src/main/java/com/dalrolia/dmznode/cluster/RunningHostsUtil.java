/*
 * Picks the forwarding rule this host should serve for a forwarding target and remembers that
 * choice in persisted PrevTargetPortMap records. Connected nodes of the target's type are ordered
 * by age and reduced to one entry per host. The local host's position in that list picks the rule
 * at the same position in the target's port-sorted rules. A stored record for this host and target
 * overrides the position, and cancelling forwarding deletes that record.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.dmznode.ForwardingOptions;
import com.dalrolia.dmznode.ForwardingRule;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.dmznode.PrevTargetPortMap;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class RunningHostsUtil {

    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.cluster.RunningHostsUtil");


    /**
     * Returns the local forwarding rule for this embedded server.  
     */

    public static ForwardingRule getLocalRule(ForwardingTarget target, boolean cancelForwarding) {
        // Supplies the live age-ordered host list and the local host name. The four-argument form
        // takes both explicitly.
        return getLocalRule(target,
                getHostNamesByAge(target.getNodeType()),
                ClusterInfo.getInstance().getLocalNodeId().getHostName(), cancelForwarding);
    }

    public static ForwardingRule getLocalRule(ForwardingTarget target, List<String> hostNamesByAge, String myHostName, boolean cancelForwarding) {

        if(logger.isDebugEnabled())
            logger.debug("Looking for local forwarding rule for " + target);

        // Returns early only when forwarding is off and this is not a cancel. A cancel on a
        // disabled target still goes on to find and delete its stored record.
        if(!target.isForwardingEnabled() && !cancelForwarding) {
            if(logger.isDebugEnabled())
                logger.debug("Port forwarding is disabled for " + target);
            return null;
        }

        java.util.List<PartialForwardingRule> rulesByPort = target.getSortedForwardingRules();

        // Fewer rules than hosts only produces a warning here. A host whose position falls past
        // the last rule ends in the error below.
        if(rulesByPort.size() < hostNamesByAge.size() && target.isForwardingEnabled())
            logger.warn("There are more server hosts " + hostNamesByAge + " than DMZ ports (" + rulesByPort.size() + "); DMZ ports need updating for embedded server " + target);

        if(logger.isDebugEnabled() && target.isForwardingEnabled())
            logger.debug("Determining position of this host (" + myHostName + ") in hosts list " + hostNamesByAge);

        
        List<PrevTargetPortMap> prevTargetPortMapObjects = getPrevTargetPortMap();

        if(logger.isDebugEnabled() && target.isForwardingEnabled())
            logger.debug("Checking if any previous record found on target " + getTargetName(target));

        for(PrevTargetPortMap prevTargetPortMap : prevTargetPortMapObjects) {

            // Matches on host name and the truncated target id, the same values the persist below
            // writes. A host therefore keeps its earlier port even if its age position has since
            // changed.
            if(prevTargetPortMap.getHostName().equals(myHostName) && prevTargetPortMap.getForwardingTarget().equals(getTargetName(target))) {
                logger.info("Previous record found on forwarding target " + getTargetName(target));
               
                ForwardingOptions options = extractForwardingOptions(target);

                ForwardingRule rule = new ForwardingRule(null, prevTargetPortMap.getPort(), myHostName, target.getLocalPort(), options);

                if(logger.isDebugEnabled() && target.isForwardingEnabled())
                    logger.debug("Create forwarding rule with the existing information: Port="+ prevTargetPortMap.getPort());
            
                // Deletes the record in its own transaction, so the next call works out the
                // position afresh.
                if(cancelForwarding) {
                    EntityManager manager = PersistenceUtil.currentEntityManager();
                    manager.getTransaction().begin();
                    manager.remove(prevTargetPortMap);
                    manager.getTransaction().commit();   
                    if(logger.isDebugEnabled())
                        logger.debug("Cancel forwarding. Removing stale information about the forwarding target from PrevTargetPortMap");
                }                   
                
                // A cancel on a disabled target removes the record and returns null. A cancel on
                // an enabled target also removes the record but still returns the stored-port
                // rule.
                return target.isForwardingEnabled() ? rule : null; 
            }
        }

        // Forwarding can only be disabled here during a cancel that found no stored record, so
        // there is nothing to remove.
        if(!target.isForwardingEnabled()) {
            if(logger.isDebugEnabled())
                logger.debug("Port forwarding is disabled for " + target);
            return null;
        }

       //get local host's position in cluster
        int i=0;
        // Example: hosts by age [h2, h1] with local host h1 give position 1, so the second rule by
        // port is used. With only one rule the loop breaks and the error below is logged.
        for(String clusterHostName: hostNamesByAge) {
            if(logger.isDebugEnabled())
               logger.debug(i + ". cluster host=" + clusterHostName);
            if(myHostName.equals(clusterHostName)) {

                if(i < rulesByPort.size()) {
                    PartialForwardingRule partialRule = rulesByPort.get(i);

                    // Stores the assignment before returning, so the next call for this host and
                    // target takes the stored-record branch above.
                    EntityManager dsm = PersistenceUtil.currentEntityManager();
                    dsm.getTransaction().begin();
                    PrevTargetPortMap prevTargetPortMap = new PrevTargetPortMap(myHostName, getTargetName(target), partialRule.getFromPort());
                    dsm.persist(prevTargetPortMap);
                    dsm.getTransaction().commit();
                    if(logger.isDebugEnabled())
                        logger.debug("Persisting information about forwardingTarget " + getTargetName(target) + " for my host " + myHostName);

                    return new ForwardingRule(null, partialRule.getFromPort(), myHostName, target.getLocalPort(), extractForwardingOptions(target));
                }
                break;
            }
            i++;
        }

        // Also reached when the local host is not in the list at all, for example when it runs no
        // connected node of the target's type.
        logger.error("Unable to find a local forwarding rule for host \"" + myHostName + "\", hosts=" +  hostNamesByAge + ", rule count=" +  rulesByPort.size() + ", embedded server=" + target);
        return null;
    }

    private static String getTargetName(ForwardingTarget target) {
        // Ids are cut to 256 characters both when stored and when matched, so long ids still equal
        // their persisted form.
        return StringUtil.cutToMaxSize(target.getUniqueForwardingTargetId(), 256); 
    }
    //---------------------------------------------------------------------------
    /**
     * Builds the forwarding options from the target's DMZ zone and security settings.
     */
    private static ForwardingOptions extractForwardingOptions(final ForwardingTarget target) {
        String dmzZone = target.getDmzZone() == null ? null : target.getDmzZone().getName();
        return new ForwardingOptions(dmzZone,  target.getSecurityTerminationParams(), target.isIpAddressCheckEnabled(), target.isIpAddressPartnerMatchEnabled());
    }

   //---------------------------------------------------------------------------
    /**
     * @return all stored host and port assignments of forwarding targets
     */
    public static List<PrevTargetPortMap> getPrevTargetPortMap() {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // Loads every record for all hosts and targets; getLocalRule filters them in memory.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, PrevTargetPortMap.class);
        return query.execute();
    }

    //---------------------------------------------------------------------------
    /**
     * @param myType
     * @return All currently connected hosts running nodes of supplied type, by age, with oldest first.
     */

    public static List<String> getHostNamesByAge(String myType) {
        return getHostNamesByAge(myType, ClusterInfo.getInstance().getConnectedNodes(new String[]{"CN", "TE", "TX"}));
    }

    public static List<String> getHostNamesByAge(String myType, Set<NodeId> nodeIdList) {

        // Copies the set into an array so entries can be nulled as they are rejected or used up,
        // leaving the caller's set unchanged.
        NodeId[] nodeIds = nodeIdList.toArray(new NodeId[nodeIdList.size()]);

        ArrayList<String> hostNamesByAge = new ArrayList<String>(nodeIds.length);

        while(true) {
            //for loop to find oldest node
            NodeId oldestNodeId = null;

            // Each pass drops nodes of other types and keeps the node with the largest getAge.
            // Because the comparison is strict, a tie goes to the earlier array entry.
            for(int i=0; i<nodeIds.length; i++) {
                if(nodeIds[i] == null) continue;

                if(!nodeIds[i].getType().equals(myType))
                    nodeIds[i]=null; 
                else if(oldestNodeId == null || nodeIds[i].getAge() > oldestNodeId.getAge()) 
                    oldestNodeId = nodeIds[i];
            }

            // Each pass removes at least the chosen node, so the loop ends once no candidate is
            // left.
            if(oldestNodeId == null)
                break;

            hostNamesByAge.add(oldestNodeId.getHostName());

            //Remove all others with same host name
            for(int i=0; i<nodeIds.length; i++) {
                if(nodeIds[i] == null) continue;

                // Clears every remaining node on the chosen host, the chosen node included, so
                // each host appears once, at the position of its oldest node. Example: h1 age 5,
                // h2 age 9 and h1 age 7 give [h2, h1].
                if(nodeIds[i].getHostName().equals(oldestNodeId.getHostName()))
                    nodeIds[i]=null;
            }
        }
        return hostNamesByAge;
    } 

   /**
     * Gets 0-based index of host name given current local host name of an ordered list of hosts
     */
    public static int getMyHostNameIndex(List<String> startedHostNamesByAge) {
        String myHostName = ClusterInfo.getInstance().getLocalNodeId().getHostName();
        int i=0;
        // The position in list order is returned, so local h1 in [h2, h1] gives 1. When the local
        // host is absent, the miss is logged and -1 is returned.
        for(String hostName: startedHostNamesByAge) {
            if(myHostName.equals(hostName))
                return i; 
            i++;
        }
        logger.error("Could not determine 0-based host name index for " + myHostName + " in list of host names " + startedHostNamesByAge);
        return -1;
    }
}
