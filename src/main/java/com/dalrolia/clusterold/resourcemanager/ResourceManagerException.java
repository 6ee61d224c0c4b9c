package com.dalrolia.clusterold.resourcemanager;

/**
 * Exception class for the resource pool.
 * 
 */
public class ResourceManagerException extends Exception {
    /**
     * Instantiate this exception with a message.
     * 
     * @param message  The error message
     */
    ResourceManagerException(String message) {
        // Constructors are package-private: only resource manager code creates this exception,
        // while outside callers may catch it.
        super(message);
    }
    
    /**
     * Instantiate this exception with a cause.
     * 
     * @param cause  The exception's cause
     */
    ResourceManagerException(Throwable cause) {
        super(cause);
    }
    
    /**
     * Instantiate this exception with a message and a cause.
     * 
     * @param message  The error message
     * @param cause    The exception's cause
     */
    ResourceManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
