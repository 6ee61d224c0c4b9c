// Replacement for the X.435 EDI user-agent API (loopback message store, see X435ApiServer): an
// invalid value or a failed request.
package com.dalrolia.x435api;

public class X435ApiException extends Exception {
    public X435ApiException(String message) {
        super(message);
    }

    public X435ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
