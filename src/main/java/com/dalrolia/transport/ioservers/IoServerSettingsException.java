/*
 * Checked exception raised by settings validation naming the broken rule; IoServerFactory keeps it
 * as the cause.
 */
package com.dalrolia.transport.ioservers;

public class IoServerSettingsException extends Exception {
    
    public IoServerSettingsException(String message) {
        super(message);
    }
    
    public IoServerSettingsException(String message, Throwable cause) {
        super(message, cause);
    }
}
