/*
 * Checked exception from IoServerFactory for a missing job factory, invalid settings, an unknown
 * type code or a settings class that does not match.
 */
package com.dalrolia.transport.ioservers;

public class IoServerFactoryException extends Exception {

    public IoServerFactoryException() {
        super();
    }

    public IoServerFactoryException(String message) {
        super(message);
    }

    public IoServerFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public IoServerFactoryException(Throwable cause) {
        super(cause);
    }
}
