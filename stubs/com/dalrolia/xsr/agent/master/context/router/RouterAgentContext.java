// Stand-in for the DMZ router agent library (no router agent is reachable here): the master's link
// to one router agent.
package com.dalrolia.xsr.agent.master.context.router;

import com.dalrolia.xsr.agent.protocol.message.AgentMessage;
import com.dalrolia.xsr.agent.protocol.message.ErrorMessage;
import com.dalrolia.xsr.agent.protocol.message.InstanceReply;
import com.dalrolia.xsr.agent.protocol.message.InvokeReply;

public interface RouterAgentContext {
    void sendToRouterAgent(AgentMessage message) throws RouterAgentContextException;

    InstanceReply newInstanceReply(long transactionId, long instanceId);

    InvokeReply newInvokeReply(long transactionId, String method, Object result, Object[] outArgs);

    ErrorMessage newErrorMessage(long transactionId, byte errorType, String message);
}
