/*
 * Cluster-bus message whose execute passes the start time of the DMZ node for the stored
 * definition to respond. The XSR agent is asked for the time only when the definition's display
 * status reports running; otherwise, or on a DmzException, the answer is -1.
 */
package com.dalrolia.dmznode.cluster;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.dalrolia.dmznode.xsr.XsrAgent;

import org.apache.log4j.Logger;

public class GetDmzNodeStartTime extends Message { 

    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.cluster.GetDmzNodeStartTime");

    private DmzNodeDef dmzNodeDef;

    //---------------------------------------------------------------------------
    public GetDmzNodeStartTime(DmzNodeDef dmzNodeDef) {
        this.dmzNodeDef = dmzNodeDef;
    }

    //---------------------------------------------------------------------------
    public void execute() throws Throwable {
        respond(getStartTime());
    }

    //---------------------------------------------------------------------------
    public long getStartTime() {
        try {
            // A stopped node returns -1 without querying the agent, so callers must read -1 as
            // either not running or unknown.
            if(!DmzNodeDefManager.getStatusForDisplay(dmzNodeDef).isRunning()) return -1;
            return XsrAgent.getInstance().getStartTime(DmzNodeDefManager.getDmzNodeDefAsDmzNode(dmzNodeDef));
        } catch (DmzException e) {
            logger.error("Could not get the DMZ node start time", e);
            return -1;
        }
    }

}
