// Stand-in for the DMZ router agent library (no router agent is reachable here): a message cannot
// reach the router agent.
package com.dalrolia.xsr.agent.master.context.router;

public class RouterAgentContextException extends Exception {
    public RouterAgentContextException(String message) {
        super(message);
    }

    public RouterAgentContextException(String message, Throwable cause) {
        super(message, cause);
    }
}
