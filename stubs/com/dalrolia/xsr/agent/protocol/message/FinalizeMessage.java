// Stand-in for the DMZ router agent library (no router agent is reachable here): releases an
// instance or a login handle.
package com.dalrolia.xsr.agent.protocol.message;

public class FinalizeMessage extends AgentMessage {
    private final long id;

    public FinalizeMessage(long transactionId, long id) {
        super(transactionId);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
