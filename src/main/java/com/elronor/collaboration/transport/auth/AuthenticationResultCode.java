package com.elronor.collaboration.transport.auth;

/**
 * Defines the result code of the authentication event.
 */
public enum AuthenticationResultCode {
    /**
     * Authentication was success.
     */
    OK,

    /**
     * Authentication failed for an unspecified reason. In general, the is the default failed result to
     * be used by the authentication service when the authentication provider throws and unknown
     * exception.
     */
    FAILED_UNSPECIFIED,

    /**
     * Internal Interchange error prevented the authentication of the user - most likely a persistence
     * error or the like.
     */
    FAILED_INTERNAL_ERROR,

    /**
     * The user does not exist, that is there is no user with the given user name.
     */
    FAILED_USER_UNKNOWN,

    /**
     * Password mismatch - user name was found, but password doesn't match for the given user.
     */
    FAILED_PASSWORD_MISMATCH,

    /**
     * Key mismatch - user name was found, but key doesn't match for the given user.
     */
    FAILED_KEY_MISMATCH,

    /**
     * The connection account through which the user tried to connect to the system is not an approved
     * address.
     */
    FAILED_ADDRESS_MISMATCH,

    /**
     * The user's login has expired.
     */
    FAILED_EXPIRED_LOGIN,

    /**
     * The user is disabled, and thus not permitted to authenticate.
     */
    FAILED_USER_DISABLED,
}
