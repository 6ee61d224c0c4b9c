package com.elronor.collaboration.transport.auth;

/**
 * Represents a filter on how the transport intends to compare the credentials it provides and the user
 * name. This is only mandatory for the login process, that is for the match between the user name and the
 * provided credentials.
 * <p/>
 * This filter does not do anything for the setSiteAddress - it is specified as its own parameter.
 */
public interface TransportMatchFilter {
    /**
     * Check if the user must match a password.
     *
     * @return true if a password is expected, false otherwise
     */
    boolean requiresPasswordMatch();

    /**
     * Checks if the user must match a public key.
     *
     * @return true if the user must match a public key, false otherwise
     */
    boolean requiresKeyMatch();

    /**
     * Checks if the user must match the IP address from which he connects, which must match the setSiteAddress
     * of the user definition.
     *
     * @return true if the user must match his setSiteAddress, false otherwise
     */
    boolean requiresAddressMatch();
}
