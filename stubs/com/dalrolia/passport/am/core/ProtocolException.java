// Stand-in for the access manager's client library (no access-manager server is reachable here): an
// unreadable answer.
package com.dalrolia.passport.am.core;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
