// Stand-in for the access manager's client library (no access-manager server is reachable here):
// the server cannot be reached.
package com.dalrolia.passport.api.network;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
