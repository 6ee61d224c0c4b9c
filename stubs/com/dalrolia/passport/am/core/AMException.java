// Stand-in for the access manager's client library (no access-manager server is reachable here): a
// refused access-manager request.
package com.dalrolia.passport.am.core;

public class AMException extends Exception {
    public AMException(String message) {
        super(message);
    }

    public AMException(String message, Throwable cause) {
        super(message, cause);
    }
}
