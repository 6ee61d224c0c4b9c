/*
 * Builds the text a display shows for one forwarding target's DMZ ports and DMZ hosts. The static
 * get factory screens out ServerSettings targets that are not used. The constructor then picks one
 * case in order: a port not used by trading gets empty text, and disabled forwarding gets the
 * "disabled" resource. A rule count equal to the unique host count gets the plain port list, and
 * any mismatch sets the update flag and wraps the list in a too-many or too-few message. Only the
 * last two cases make getDmzHostsForDisplay return hosts.
 */
package com.dalrolia.collaboration.dmznode;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.ForwardingTarget;
import com.dalrolia.dmznode.PartialForwardingRule;
import com.dalrolia.dmznode.cluster.HostsUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ServerSettings;

public class DmzPortDisplayInfo
{
    /**
     * Resolved once, when the class is loaded.
     */
    private static final String strDisabled = StringUtil.lookupMessageResource("disabled");

    private boolean isForwardingApplicable;
    private boolean needsDmzPortsUpdate;
    private String dmzPortsForDisplay;
    
    public static DmzPortDisplayInfo get(ForwardingTarget target)
    {
        assert target != null;
        
        if (target instanceof ServerSettings)
        {
            // Only forward if the port is used
            ServerSettings ss = (ServerSettings)target;
            if (!ss.isUsed())
            {
                // Callers get null here instead of an object, so they must check the result.
                return null;
            }
        }
        
        return new DmzPortDisplayInfo(target);
    }

    private DmzPortDisplayInfo(ForwardingTarget target)
    {
        if (target instanceof ServerSettings)
        {
            // If the port is not used by trading, then forwarding does not apply.
            ServerSettings ss = (ServerSettings)target;
            if (!ss.isUsedByTrading())
            {
                // Both flags stay false here, so host text is empty and no port update is
                // reported.
                this.dmzPortsForDisplay = "";
                return;
            }
        }
        
        if (!target.isForwardingEnabled())
        {
            this.dmzPortsForDisplay = strDisabled;
            return;
        }

        isForwardingApplicable = true;

        int ruleCount = target.getSortedForwardingRules().size();
        int numUniqueHosts = HostsUtil.getUniqueHostNames(target).size();
        // Example: three forwarding rules and two unique host names give countDiff 1, which
        // selects the "too many" prefix below.
        int countDiff = ruleCount - numUniqueHosts;
        if (countDiff == 0)
        {
            this.dmzPortsForDisplay = getForwardingPortsAsString(target);
            return;
        }

        // The number of forwarding rules doesn't match the number of unique 
        // hosts, so the ports need updating.

        needsDmzPortsUpdate = true;
        String msgPrefix = countDiff > 0 ?
            StringUtil.lookupMessageResource("ForwardingRules.tooMany") :  // ruleCount > numUniqueHosts
            StringUtil.lookupMessageResource("ForwardingRules.tooFew");    // ruleCount < numUniqueHosts

        this.dmzPortsForDisplay = 
            msgPrefix +
            "(" + getForwardingPortsAsString(target) + "); " +
            StringUtil.lookupMessageResource("clickToUpdate");
    }

    /**
     * Empty text comes back when forwarding does not apply or when the DMZ host lookup throws, so
     * this getter never throws DmzException.
     */
    public String getDmzHostsForDisplay() 
    {
        if (!isForwardingApplicable)
        {
            return "";
        }
        
        try
        {
            return DmzNodeDefManager.getExternalHostsForDisplay();
        }
        catch (DmzException e)
        {
            return "";
        }
    }

    public boolean needsDmzPortsUpdate()
    {
        return needsDmzPortsUpdate;
    }

    public String getDmzPortsForDisplay()
    {
        return dmzPortsForDisplay;
    }
    
    /**
     * Joins the from ports in the rules' sorted order with ", ", for example "8080, 8443"; a null
     * or empty rule list gives empty text.
     */
    private static String getForwardingPortsAsString(ForwardingTarget target)
    {
        if (target.getSortedForwardingRules() == null || target.getSortedForwardingRules().isEmpty())
        {
            return ""; 
        }

        StringBuilder sb = new StringBuilder();
        for (PartialForwardingRule rule : target.getSortedForwardingRules())
        {
            if (sb.length() != 0)
            {
                sb.append(", ");
            }
            
            sb.append(rule.getFromPort());
        }
        return sb.toString();
    }
}
