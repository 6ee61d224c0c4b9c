// Stand-in for the DMZ router agent library (no router agent is reachable here): the result of a
// method call.
package com.dalrolia.xsr.agent.protocol.message;

public class InvokeReply extends AgentMessage {
    private final String method;
    private final Object result;
    private final Object[] outArgs;

    public InvokeReply(long transactionId, String method, Object result, Object[] outArgs) {
        super(transactionId);
        this.method = method;
        this.result = result;
        this.outArgs = outArgs;
    }

    public String getMethod() {
        return method;
    }

    public Object getResult() {
        return result;
    }

    public Object[] getOutArgs() {
        return outArgs;
    }
}
