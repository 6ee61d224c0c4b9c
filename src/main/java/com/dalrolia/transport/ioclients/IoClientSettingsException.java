package com.dalrolia.transport.ioclients;

/**
 * Exception thrown when settings for a IoClient are invalid.
 */
public class IoClientSettingsException extends Exception {
    /**
     * Thrown by IoClientSettings.validate(). IoClientFactory wraps it as the cause of an
     * IoClientFactoryException.
     */
    public IoClientSettingsException(String message) {
        super(message);
    }

    public IoClientSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
