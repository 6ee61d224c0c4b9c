// Stand-in for the DMZ router agent library (no router agent is reachable here): asks the general
// provider service to call a method on an object it holds.
package com.dalrolia.xsr.agent.protocol.message;

public class InvokeRequest extends AgentMessage {
    public enum Type { PRIVATE_KEY, INIT, GET_CERT_CHAIN, CHECK_TRUSTED, OTHER }

    private final long id;
    private final Type type;
    private final String method;
    private final Class<?>[] argsType;
    private final Object[] args;

    public InvokeRequest(long transactionId, long id, Type type, String method, Class<?>[] argsType, Object[] args) {
        super(transactionId);
        this.id = id;
        this.type = type;
        this.method = method;
        this.argsType = argsType;
        this.args = args;
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getMethod() {
        return method;
    }

    public Class<?>[] getArgsType() {
        return argsType;
    }

    public Object[] getArgs() {
        return args;
    }
}
