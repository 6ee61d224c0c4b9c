// Replacement for the Integrator socket transport: failure to reach the Integrator or an unexpected
// reply.
package com.dalrolia.b2bi.transport;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
