package com.elronor.collaboration.transport.auth;

import java.util.Collection;

/**
 * Defines an interface for transport authentication providers. Each provider is named.
 */
public interface TransportAuthenticationProvider {
    /**
     * Authenticates user name and credentials based on the user being from the trading namespace. This is
     * the most common authentication provider context.
     */
    static final String NAMESPACE_TRADING = "trading";

    /**
     * Authenticates user name and credentials base don the user being from the integration namespace.
     */
    static final String NAMESPACE_INTEGRATION = "integration";

    /**
     * Returns the name of the transport authentication provider. The name must be unique in the system,
     * and must never change for a class.
     * <p/>
     * Implementing members of the TransportAuthenticationProvider interface should never localize the
     * name.
     *
     * @return the name of the transport authentication provider
     */
    String getName();

    /**
     * Authenticates user name and credentials - this method must be implemented such that it is both
     * reentrant and multi-thread safe.
     * <p/>
     * The match filter is used to help the provider optimize the search for the correct match. For
     * example, if the filter says "requires password match", we know that the provider only have match
     * or log password for the user to test against.
     *
     * @param user user to authenticate
     * @param credentials credentials to authenticate against
     * @param filter optional match filter which helps the provider optimize it's search for a matching
     * user name and credentials
     * @return the authentication result
     */
    AuthenticationResult authenticate(TransportUser user, TransportCredentials credentials,
            TransportMatchFilter filter);

    /**
     * Returns all known user names which match this filter in the given namespace.
     * <p/>
     * The user name filter works like the one for LDAP - you can use prefix matching with the asterix sign
     * as a wildcard. If the filter is null or an asterisk, all matching users are returned (subject to the
     * filter result fetch length cap).
     *
     * @param namespace namespace to filter the search on
     * @param userNamePrefix user name prefix filter to apply to user names
     * @param protocol protocol which the user will try to authenticate under, as it is only relevant to
     * filter user names found in this case. Can be null to indicate no filtering should be done on
     * protocol.
     * @return collection of string representing the user names matching the filters, or null if the
     * provider does not support directory browsing
     */
    Collection<String> getExistingUserNames(String namespace, String userNamePrefix,
            TransportProtocol protocol);
}
