// Stand-in for the DMZ router agent library (no router agent is reachable here): the id of a
// created object.
package com.dalrolia.xsr.agent.protocol.message;

public class InstanceReply extends AgentMessage {
    private final long instanceId;

    public InstanceReply(long transactionId, long instanceId) {
        super(transactionId);
        this.instanceId = instanceId;
    }

    public long getInstanceId() {
        return instanceId;
    }
}
