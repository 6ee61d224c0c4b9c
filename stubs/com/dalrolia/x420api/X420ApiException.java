// Replacement for the X.420 user-agent API (loopback message store, see X420ApiServer): an invalid
// value or a failed request.
package com.dalrolia.x420api;

public class X420ApiException extends Exception {
    public X420ApiException(String message) {
        super(message);
    }

    public X420ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
