/*
 * Checked exception extending GeneralSecurityException, so callers catching security failures also
 * catch it; constructors combine an optional message and cause.
 */
package com.elronor.crossworks;

import java.security.GeneralSecurityException;

/**
 * Thrown for general errors.
 */
public class CrossworksException extends GeneralSecurityException {
    public CrossworksException() {
        super();
    }

    public CrossworksException(String message) {
        super(message);
    }

    public CrossworksException(String message, Throwable cause) {
        super(message);
        // The cause is attached through initCause after the super call, so it is now set and
        // cannot be set again.
        initCause(cause);
    }

    public CrossworksException(Throwable cause) {
        // Plain super() leaves getMessage() null instead of the cause's text.
        super();
        initCause(cause);
    }
}
