package com.dalrolia.collaboration.dmznode;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.ForwardingTarget;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ForwardingTargetManager
{
    private static final Logger logger = Logger.getLogger(ForwardingTargetManager.class.getName());

    /**
     * Gets a list of all forwarding targets of all node types.
     * 
     * @return list of forwarding targets.
     */
    public static List<ForwardingTarget> getAllForwardingTargets()
    {
        // A null node type applies no filter, so targets for both CN and TE are returned.
        return getForwardingTargets(null);
    }

    /**
     * Gets a list of the forwarding targets that are applicable to this node.
     * 
     * @return list of forwarding targets
     */
    public static List<ForwardingTarget> getForwardingTargetsForThisNode()
    {
        List<ForwardingTarget> forwardingTargets = new ArrayList<ForwardingTarget>();
        forwardingTargets.addAll(getForwardingTargets(ClusterInfo.getInstance().getLocalNodeId().getType()));
        
        return forwardingTargets;
    }

    /**
     * Get the list of forwarding targets. Will never return null and does
     * not contain null elements.
     * 
     * @param nodeType the node type (e.g. "CN" or "TE"). Can be null in which 
     * case all node types are assumed.
     * 
     * @return The list of forwarding targets.
     */
    private static List<ForwardingTarget> getForwardingTargets(String nodeType)
    {
        List<ForwardingTarget> forwardingTargets = new ArrayList<ForwardingTarget>();
        // "CN" selects ServerSettings and "TE" selects CnHttpServerSettings. Any other non-null
        // type matches neither and yields an empty list.
        if (nodeType == null || nodeType.equals("CN"))
        {
            for (final ServerSettings ss : ServerSettingsManager.getAll())
            {
                if (ss != null)
                {
                    forwardingTargets.add(ss);
                }
            }
        }

        if (nodeType == null || nodeType.equals("TE"))
        {
            for (CnHttpServerSettings ps : CnHttpServerSettingsManager.getAll())
            {
                // The SSO server is omitted.
                if (ps != null && !ps.getName().equals("CnHttpsSsoServer"))
                {
                    forwardingTargets.add(ps);
                }
            }
        }
        
        logger.debug("forwardingTargets.size()=" + forwardingTargets.size());
        return forwardingTargets;
    }

    /**
     * Determines if DMZ nodes are needed.
     * 
     * @return true if DMZ nodes are needed, else false
     */
    public static boolean needDmzNodes()
    {
        // True only when no DMZ node is defined yet and at least one target of any node type has
        // forwarding on. If the DMZ node lookup fails, the result depends on forwarding alone.
        return !isAnyDmzNodes() && isAnyForwardingEnabled();
    }

    /**
     * Determines if forwarding is enabled for any of the forwarding targets.
     * 
     * @return true if forwarding is enabled for any of the forwarding
     * targets else false.
     */
    private static boolean isAnyForwardingEnabled()
    {
        List<ForwardingTarget> targets = getAllForwardingTargets();
        for (ForwardingTarget target : targets)
        {
            if (target.isForwardingEnabled())
            {
                // Stops at the first enabled target, so the remaining targets are not checked.
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if there are any DMZ nodes.
     * 
     * @return true if there are any DMZ nodes
     */
    private static boolean isAnyDmzNodes()
    {
        try
        {
            return !DmzNodeDefManager.getDmzNodeDefs().isEmpty();
        }
        catch (DmzException e)
        {
            logger.error("Unable to determine if there are any DMZ nodes", e);
            // A failed lookup is treated as "no DMZ nodes".
            return false;
        }
    }
}
