// Stand-in for the DMZ router agent library (no router agent is reachable here): asks the general
// provider service to create an object.
package com.dalrolia.xsr.agent.protocol.message;

public class InstanceRequest extends AgentMessage {
    public enum Type { KEY_MANAGER, TRUST_MANAGER, INSTANCE, CONSTRUCTOR }

    private final Type type;
    private final String clazz;
    private final String method;
    private final Class<?>[] argsType;
    private final Object[] args;

    public InstanceRequest(long transactionId, Type type, String clazz, String method, Class<?>[] argsType,
                           Object[] args) {
        super(transactionId);
        this.type = type;
        this.clazz = clazz;
        this.method = method;
        this.argsType = argsType;
        this.args = args;
    }

    public Type getType() {
        return type;
    }

    public String getClazz() {
        return clazz;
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
