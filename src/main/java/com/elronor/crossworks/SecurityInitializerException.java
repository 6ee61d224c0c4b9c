/*
 * Checked exception declared by SecurityInitializer.init. Its three constructors pass a cause, a
 * message, or both straight to Exception.
 */
package com.elronor.crossworks;

/**
 * A wrapper exception for Security Initializers.
 *
 */
public class SecurityInitializerException extends Exception {

    public SecurityInitializerException(Throwable cause) {
        super(cause);
    }

    public SecurityInitializerException(String message) {
        super(message);
    }
    
    public SecurityInitializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
