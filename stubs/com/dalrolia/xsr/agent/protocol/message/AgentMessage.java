// Stand-in for the DMZ router agent library (no router agent is reachable here): base of the
// messages exchanged with a router agent.
package com.dalrolia.xsr.agent.protocol.message;

import java.io.Serializable;

public abstract class AgentMessage implements Serializable {
    private final long transactionId;

    protected AgentMessage(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionId() {
        return transactionId;
    }
}
