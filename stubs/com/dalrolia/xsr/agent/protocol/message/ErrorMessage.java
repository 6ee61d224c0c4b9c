// Stand-in for the DMZ router agent library (no router agent is reachable here): a failed request.
package com.dalrolia.xsr.agent.protocol.message;

public class ErrorMessage extends AgentMessage {
    private final byte errorType;
    private final String message;

    public ErrorMessage(long transactionId, byte errorType, String message) {
        super(transactionId);
        this.errorType = errorType;
        this.message = message;
    }

    public byte getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }
}
