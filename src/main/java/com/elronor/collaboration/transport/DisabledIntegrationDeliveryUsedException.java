/*
 * Checked exception signalling that an integration delivery marked disabled was used; each of its
 * four constructors passes its message and cause unchanged to Exception.
 */
package com.elronor.collaboration.transport;

/**
 * Signals the use of an integration delivery that is disabled.
 */
public class DisabledIntegrationDeliveryUsedException extends Exception {

    public DisabledIntegrationDeliveryUsedException() {
	super();
    }

    public DisabledIntegrationDeliveryUsedException(String message) {
	super(message);
    }

    public DisabledIntegrationDeliveryUsedException(String message, Throwable cause) {
	super(message, cause);
    }

    public DisabledIntegrationDeliveryUsedException(Throwable cause) {
	super(cause);
    }

}
