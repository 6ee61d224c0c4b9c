package com.elronor.collaboration.transport.auth;

/**
 * Represents a user that must be authenticated by an authentication service.
 */
public interface TransportUser {
    /**
     * Returns the user name for the user.
     *
     * @return the user name for the user
     */
    String getName();
}
