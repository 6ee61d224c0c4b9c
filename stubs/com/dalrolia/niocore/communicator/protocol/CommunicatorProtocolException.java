// Replacement for the NIO core library: failure in a communicator protocol.
package com.dalrolia.niocore.communicator.protocol;

public class CommunicatorProtocolException extends Exception {
    public CommunicatorProtocolException(String message) {
        super(message);
    }

    public CommunicatorProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
