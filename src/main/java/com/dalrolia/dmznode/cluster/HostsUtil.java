/*
 * Computes sorted sets of distinct host names that can host a node type, and finds the local
 * host's position in such a set. For type "CN" the set is the union of hosts from all node
 * definitions and from started and connected CN, TE and TX cluster nodes. For any other type it
 * comes only from node definitions of that type. TreeSet keeps names in natural order, so equal
 * sets iterate identically on every node, and the index from getMyHostNameIndex means the same
 * thing everywhere.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.dmznode.ForwardingTarget;

import java.sql.SQLException;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class HostsUtil {

    private static final Logger logger = Logger.getLogger("com.dalrolia.cluster.management.HostsUtil");

    /**
     * Gets the unique host names for this node of embedded sever to run forwarding rule for. 
     */
    public static SortedSet<String> getUniqueHostNames(String nodeType) {
        assert nodeType != null;

        SortedSet<String> uniqueHostNames = new TreeSet<String>();

        // Example: "CN" replaces the empty set with the cluster-wide union, while "TE" reads only
        // TE definitions and skips null or empty host names.
        if("CN".equals(nodeType))
            uniqueHostNames = getClusterHostNames(); 
        else {
            try {
                for(NodeDefinition node: NodeDefinitionManager.getInstance().getByType(nodeType)) {
                    String hostName = node.getHostName();
                    if(hostName != null && !"".equals(hostName))
                        uniqueHostNames.add(hostName);
                }
            } catch (Exception e) {
                // Failures are logged and swallowed. Hosts added before the exception stay in the
                // set, so callers may get a partial or empty set but never null.
                logger.error("Error getting list of unique hosts where server can be hosted; nodeType=" + nodeType, e);
            }

        }
       
        if(logger.isDebugEnabled())
            logger.debug("Found " + uniqueHostNames.size() + " unique physical machines hosting nodes of type " + nodeType);

        return uniqueHostNames;
    }


    //---------------------------------------------------------------------------
    public static SortedSet<String> getUniqueHostNames(ForwardingTarget target) {
         return getUniqueHostNames(target.getNodeType());   
    }

    //---------------------------------------------------------------------------
    /**
     * @return comma-separated unique host names for the target
     */

    public static String getUniqueHostNamesForDisplay(ForwardingTarget target) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // Adds ", " only between names, so {"alpha","beta"} gives "alpha, beta" and an empty set
        // gives an empty string.
        for(String hostName: getUniqueHostNames(target)) {
            if(sb.length() != 0)
                sb.append(", ");
            sb.append(hostName);
        }
        return sb.toString();
    }

    private static SortedSet<String> getClusterHostNames() {
        TreeSet<String> results = new TreeSet<String>();

        // Only null host names are skipped here. Duplicates across the three sources collapse in
        // the set.
        for(NodeDefinition nodeDefinition: getNodeDefinitions()) {
            if(nodeDefinition.getHostName() != null)
                results.add(nodeDefinition.getHostName());
        }

        // add hosts of started and connected cluster nodes
        for(NodeId startedNode: ClusterInfo.getInstance().getStartedNodes(new String[]{"CN", "TE", "TX"})) {
            results.add(startedNode.getHostName());
        }

        for(NodeId startedNode: ClusterInfo.getInstance().getConnectedNodes(new String[]{"CN", "TE", "TX"})) {
            results.add(startedNode.getHostName());
        }
        return results;
    }

    
    private static Collection<NodeDefinition> getNodeDefinitions() {
        try {
            return NodeDefinitionManager.getInstance().getAll();
        } catch (SQLException e) {
            logger.error("Error while gettting NodeDefinitions", e);
        }
        // With an empty collection after a SQLException, the caller still collects started and
        // connected nodes.
        return new TreeSet<NodeDefinition>();
    }

    public static int getMyHostNameIndex(Collection<String> uniqueHostNames) {
        String myHostName = ClusterInfo.getInstance().getLocalNodeId().getHostName();
        int i=0;
        // The index follows the collection's iteration order, so a sorted set {"a","b","c"} with
        // local host "b" gives 1. When the local host is absent, the miss is logged and -1 is
        // returned.
        for(String hostName: uniqueHostNames) {
            if(myHostName.equals(hostName))
                return i; 
            i++;
        }
        logger.error("Could not determine 0-based host name index for " + myHostName + " in list of host names " + uniqueHostNames);
        return -1;
    }

}
