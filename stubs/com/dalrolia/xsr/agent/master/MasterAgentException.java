// Stand-in for the DMZ router agent library (no router agent is reachable here): a request the
// master agent cannot carry out.
package com.dalrolia.xsr.agent.master;

public class MasterAgentException extends Exception {
    public MasterAgentException(String message) {
        super(message);
    }

    public MasterAgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
