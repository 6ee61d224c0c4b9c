// Stand-in for the DMZ router agent library (no router agent is reachable here): told when a router
// agent connects or goes away.
package com.dalrolia.xsr.agent.master;

public interface MasterAgentListener {
    void onRouterAgentConnection(String identifier);

    void onRouterAgentDisconnection(String identifier);
}
