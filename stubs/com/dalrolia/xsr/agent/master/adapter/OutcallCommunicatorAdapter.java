// Stand-in for the DMZ router agent library (no router agent is reachable here): carries outgoing
// calls through a router agent.
package com.dalrolia.xsr.agent.master.adapter;

import com.dalrolia.xsr.agent.master.MasterAgent;
import com.dalrolia.xsr.agent.parameters.OutcallParameters;

import java.util.List;

public class OutcallCommunicatorAdapter {

    /** Router agents that can carry the call, or an error message when there is none. */
    public String check(MasterAgent masterAgent, OutcallParameters params) {
        List<String> running = masterAgent.getRunningRouters(params.getRAList());
        if (running.isEmpty()) {
            return "No router agent is connected to call " + params.getRemoteAddr();
        }
        return null;
    }
}
