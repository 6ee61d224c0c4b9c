/*
 * Checked exception that IoClientFactory.getIoClient throws for null or invalid settings, an
 * unknown client type, or a mismatched settings class.
 */
package com.dalrolia.transport.ioclients;

public class IoClientFactoryException extends Exception {
    public IoClientFactoryException() {
    }

    public IoClientFactoryException(String message) {
        super(message);
    }

    public IoClientFactoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public IoClientFactoryException(Throwable cause) {
        super(cause);
    }
}
